/*
 * Holds five nullable, mutable event listeners, one for each listener type, so each can be
 * replaced or cleared.
 */
package com.gartebex.sdk.mediation

class AdListenersWrapper(
    var adEventsListener: AdEventsListener?,
    var interstitialEventsListener: InterstitialAdEventsListener?,
    var rewardedEventsListener: RewardedAdEventsListener?,
    var appOpenEventsListener: AppOpenAdEventsListener?,
    var videoEventsListener: VideoAdEventsListener?
)
