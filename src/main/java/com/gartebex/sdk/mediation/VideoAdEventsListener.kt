/*
 * A callback base class for video ad events in which every method has an empty body, so a subclass
 * overrides only the events it needs. @Keep marks the class to be kept by code shrinking.
 * VideoAdListenerReceiver calls both onAdRevenuePaid overloads for each revenue event, so a
 * subclass overriding both handles that event twice.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep

/**
 * Video Ad Event Listener
 *
 */

@Keep
abstract class VideoAdEventsListener {

    // Video listener callbacks
    open fun onAdPaused() {
    }

    open fun onAdPlayed() {
    }

    open fun onAdStopped() {
    }

    open fun onVolumeChanged(volumeDelta: Int) {

    }

    open fun onAllAdCompleted() {
    }

    open fun onContentPauseRequested() {
    }

    open fun onContentResumeRequested() {
    }

    open fun onAdClicked() {
    }

    open fun onAdLoadFailure(adError: AdError) {

    }

    open fun onAdTapped() {
    }

    open fun onAdSkipped() {
    }

    open fun onAdImpression() {
    }

    open fun onSkippableStateChanged() {

    }

    @Deprecated(
        message = "This callback will be removed in the future. Please start using the new onRevenuePaid with extra parameters such as currency and precisionType",
        replaceWith = ReplaceWith(
            expression = "onAdRevenuePaid(revenue, adUnitId, network, currency, precisionType)",
            imports = ["com.gartebex.sdk.mediation.VideoAdEventsListener"]
        ),
        level = DeprecationLevel.WARNING
    )
    /**
     * Still called by VideoAdListenerReceiver, just before the five-argument overload, so
     * overrides of this form keep receiving revenue.
     */
    open fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String) {

    }


    open fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) {

    }
}
