/*
 * Forwards interstitial callbacks from a mediation adapter to the app's events listener, and for
 * clicks, impressions and paid events also runs the internal hooks given at construction. The
 * listener is always called before the hook, so the app is notified first.
 */
package com.gartebex.sdk.mediation

internal class InterstitialAdListenerReceiver(
    val listener: InterstitialAdEventsListener,
    val onAdClicked: () -> Unit,
    val onAdImpression: () -> Unit,
    val onAdRevenuePaid: (Double, String, String, String, PrecisionType) -> Unit,
) :
    MediationInterstitialCallback {
    override fun onAdOpened() {
        listener.onAdOpened()
    }

    override fun onAdClosed() {
        listener.onAdClosed()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
        onAdClicked.invoke()
    }

    override fun onAdImpression() {
        listener.onAdImpression()
        onAdImpression.invoke()
    }

    override fun onPaidEvent(
        revenue: Double,
        adUnitId: String,
        network: String,
        currency: String,
        precisionType: PrecisionType,
    ) {
        // The listener gets each paid event through both of its overloads, first without, then
        // with currency and precision.
        listener.onAdRevenuePaid(revenue, adUnitId, network)
        listener.onAdRevenuePaid(revenue, adUnitId, network, currency, precisionType)
        onAdRevenuePaid.invoke(revenue, adUnitId, network, currency, precisionType)
    }

    override fun onAssetClicked(
        ad: MediationNativeCustomFormatAd,
        assetName: String,
    ) {
    }
}
