package com.gartebex.sdk.mediation

import androidx.annotation.Keep

/**
 * Callbacks invoked when an ad is shown, clicked, etc.
 */
@Keep
abstract class AdEventsListener {
    /** Called when an impression is recorded for an ad. */
    abstract fun onAdImpression()

    /** Called when an ad is clicked. */
    abstract fun onAdClicked()

    /**
     * ⚠️ Deprecated: Use [onAdRevenuePaid] with (revenue, adUnitId, network, currency, precisionType) instead.
     *
     * Called when a paid event has occurred for an ad.
     *
     * @param revenue The value of the ad.
     * @param adUnitId The ad unit id of the adapter.
     * @param network The name of the network.
     */
    @Deprecated(
        message = "This callback will be removed in the future. Please start using the new onRevenuePaid with extra parameters such as currency and precisionType",
        replaceWith = ReplaceWith("onAdRevenuePaid(revenue, adUnitId, network, currency, precisionType)", "com.gartebex.sdk.mediation.AdEventsListener"),
        level = DeprecationLevel.WARNING
    )
    /**
     * Empty by default, like the newer overload. AdListenerReceiver calls both overloads for every
     * paid event, this one first, so a listener that overrides both receives the same revenue
     * twice. Override only one. Overriding neither is allowed and ignores revenue.
     */
    open fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String) {}
    /**
     * Called when the ad's revenue is paid.
     *
     * @param revenue The value of the ad.
     * @param adUnitId The ad unit id of the adapter.
     * @param network The name of the network.
     * @param currency The currency code of the ad.
     * @param precisionType The precision type of the ad.
     */
    open fun onAdRevenuePaid(
        revenue: Double,
        adUnitId: String,
        network: String,
        currency: String,
        precisionType: PrecisionType
    ) {

    }

    /**
     * Called when a click is recorded for a custom template asset.
     *
     * @param ad The ad that was clicked.
     * @param assetName The name of the asset that was clicked.
     */
    open fun onCustomNativeAdClicked(
        ad: MediationNativeCustomFormatAd,
        assetName: String
    ) {
    }
}
