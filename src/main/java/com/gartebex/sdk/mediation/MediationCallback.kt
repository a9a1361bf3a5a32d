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
     * [value] paid amount.
     * [currencyCode] currency code
     * [precision] indicates the precision
     */
    fun onPaidEvent(
        value: Double,
        currencyCode: String,
        adUnitId: String,
        adapterName: String,
        precision: PrecisionType
    )

    /**
     * method called when the click events occur on a specific asset within an ad
     */
    fun onAssetClicked(ad: MediationNativeCustomFormatAd, assetName: String) {}
}
