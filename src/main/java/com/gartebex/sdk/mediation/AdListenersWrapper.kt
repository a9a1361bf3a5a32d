package com.gartebex.sdk.mediation

/**
 * Every listener is nullable and mutable, so any may be absent or replaced later.
 */
class AdListenersWrapper(
    var adsEventsListener: AdEventsListener?,
    var interstitialAdEventsListener: InterstitialAdEventsListener?,
    var rewardedAdEventsListener: RewardedAdEventsListener?,
    var appOpenAdEventsListener: AppOpenAdEventsListener?,
    var videoAdEventsListener: VideoAdEventsListener?
)
