/*
 * Adapts MediationAppOpenCallback events to an AppOpenAdEventsListener by forwarding each one to
 * it. Click, impression and paid events also run the matching lambda passed at construction, after
 * the listener has been called. Asset clicks are ignored.
 */
package com.gartebex.sdk.mediation

internal class AppOpenAdListenerReceiver(
    private val listener: AppOpenAdEventsListener,
    private val onAdClicked: () -> Unit,
    private val onAdImpression: () -> Unit,
    private val onAdRevenuePaid: (Double, String, String, String, PrecisionType) -> Unit
) : MediationAppOpenCallback {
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
        precisionType: PrecisionType
    ) {
        // Both overloads are called, so a listener overriding either the old or the new form
        // receives the revenue.
        listener.onAdRevenuePaid(revenue, adUnitId, network)
        listener.onAdRevenuePaid(revenue, adUnitId, network,currency,precisionType)
        onAdRevenuePaid.invoke(revenue, adUnitId, network,currency,precisionType)
    }

    override fun onFailure(adError: AdError?) {
        listener.onFailure(adError)
    }

    override fun onAssetClicked(ad : MediationNativeCustomFormatAd, assetName : String) {
        // Do nothing
    }
}
