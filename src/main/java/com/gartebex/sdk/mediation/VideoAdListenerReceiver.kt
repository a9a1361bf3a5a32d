/*
 * Adapts MediationVideoCallback events to an app's VideoAdEventsListener and to three SDK-side
 * callbacks given to the constructor. Most events forward one-to-one to the listener, but
 * onAdClosed, onAdStarted, onAdEnded and onCustomFormatAdClicked are dropped. Clicks, impressions
 * and revenue also reach their constructor callbacks, each after the listener has run.
 */
package com.gartebex.sdk.mediation

/**
 * Video Ad Listener Class Receives Video Ad Callbacks
 */
class VideoAdListenerReceiver(
    internal val listener: VideoAdEventsListener,
    internal val adClickedCallback: () -> Unit,
    internal val adImpressionCallback: () -> Unit,
    internal val adRevenuePaidCallback: (revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) -> Unit
) : MediationVideoCallback {

    override fun onAdPlayed() {
        listener.onAdPlayed()
    }

    override fun onAllAdCompleted() {
        listener.onAllAdCompleted()
    }

    override fun onAdSkipped() {
        listener.onAdSkipped()
    }

    override fun onAdClosed() {
    }

    override fun onAdStarted() {
    }

    override fun onAdEnded() {
    }

    override fun onAdPaused() {
        listener.onAdPaused()
    }

    override fun onAdStopped() {
        listener.onAdStopped()
    }

    override fun onSkippableStateChanged() {
        listener.onSkippableStateChanged()
    }

    override fun onContentPauseRequested() {
        listener.onContentPauseRequested()
    }

    override fun onContentResumeRequested() {
        listener.onContentResumeRequested()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
        adClickedCallback.invoke()
    }

    override fun onCustomFormatAdClicked(
        ad: MediationNativeCustomFormatAd,
        assetName: String
    ) {
    }

    override fun onAdImpression() {
        listener.onAdImpression()
        adImpressionCallback.invoke()
    }

    override fun onAdRevenuePaid(
        revenue: Double,
        adUnitId: String,
        network: String,
        currency: String,
        precisionType: PrecisionType
    ) {
        // Both listener overloads fire for each revenue event, the deprecated one first, so a
        // listener overriding either form receives it. Only the newer overload and the callback
        // get the currency and precision.
        listener.onAdRevenuePaid(revenue, adUnitId, network)
        listener.onAdRevenuePaid(revenue, adUnitId, network, currency, precisionType)
        adRevenuePaidCallback.invoke(revenue, adUnitId, network, currency, precisionType)
    }
}
