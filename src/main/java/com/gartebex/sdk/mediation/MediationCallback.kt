package com.gartebex.sdk.mediation

/**
 * Mediation callback allows the developer to intercept on events related to Ads
 */
interface MediationCallback {
    /**
     * method called when the click events occurs on an ad
     */
    fun onAdClicked()

    /**
     * method called when the ad is first shown to the user
     */
    fun onAdImpression()

    /**
     * paid event triggered from the SDK
     * [revenue] paid amount.
     * [currency] currency code
     * [precisionType] indicates the precision
     */
    fun onPaidEvent(
        revenue: Double,
        adUnitId: String,
        network: String,
        currency: String,
        precisionType: PrecisionType
    )

    /**
     * method called when the click events occur on a specific asset within an ad
     */
    fun onAssetClicked(ad: MediationNativeCustomFormatAd, assetName: String) {}
}
