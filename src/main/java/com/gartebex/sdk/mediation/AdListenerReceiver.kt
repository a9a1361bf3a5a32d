/*
 * Forwards MediationCallback events to an AdEventsListener and then to a matching lambda, always
 * calling the listener first. Asset clicks go only to the listener.
 */
package com.gartebex.sdk.mediation

class AdListenerReceiver(
    private val listener: AdEventsListener,
    private val onAdClicked: () -> Unit,
    private val onAdImpression: () -> Unit,
    private val onAdRevenuePaid: (Double, String, String, String, PrecisionType) -> Unit
) : MediationCallback {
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
        // Both revenue overloads are called on each paid event, so a listener overriding either
        // the deprecated version or the newer one receives it, and one overriding both is called
        // twice.
        listener.onAdRevenuePaid(revenue,adUnitId,network)
        listener.onAdRevenuePaid(revenue,adUnitId,network,currency,precisionType)
        onAdRevenuePaid.invoke(revenue, adUnitId, network, currency, precisionType)
    }

    override fun onAssetClicked(ad: MediationNativeCustomFormatAd, assetName: String) {
        listener.onCustomNativeAdClicked(ad,assetName)
    }
}
