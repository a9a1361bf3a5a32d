package com.gartebex.sdk.mediation

/**
 * Events of a video ad. Adapters report the player's events under their own names (onVideoStarted,
 * onVideoCompleted, ...); each reaches the matching event below.
 */
interface MediationVideoCallback : MediationCallback {
    fun onAdPlayed()
    fun onAllAdCompleted()
    fun onAdSkipped()
    fun onAdClosed()
    fun onAdStarted()
    fun onAdEnded()
    fun onAdPaused()
    fun onAdStopped()
    fun onSkippableStateChanged()
    fun onContentPauseRequested()
    fun onContentResumeRequested()
    fun onCustomFormatAdClicked(ad: MediationNativeCustomFormatAd, assetName: String)
    fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType)

    fun onVideoStarted() = onAdPlayed()
    fun onVideoCompleted() = onAdStopped()
    fun onVideoPaused() = onAdPaused()
    fun onVideoSkipped() = onAdSkipped()
    fun onAllAdsCompleted() = onAllAdCompleted()

    override fun onPaidEvent(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) =
        onAdRevenuePaid(revenue, adUnitId, network, currency, precisionType)
}
