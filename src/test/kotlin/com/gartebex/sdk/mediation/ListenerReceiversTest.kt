/*
 * Feeds adapter-side calls straight into the five listener receivers and checks two things for
 * each. One is what the host's events listener records in events; the other is what the receiver's
 * click, impression and revenue hooks record in hooks. Each receiver takes its listener first and
 * the hooks after it, and the rewarded receiver takes an extra closed hook. reportCommon sends the
 * same click, impression and paid triple to every receiver, so commonEvents and commonHooks give
 * its expected output. No Android runner is needed; the receivers are plain objects here.
 */
package com.gartebex.sdk.mediation

import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Events an adapter reports on its Mediation*Callback reach the host's events listener through the
 * receiver, and the receiver's own hooks.
 */
class ListenerReceiversTest {
    /**
     * JUnit creates a new instance for each test, so both lists start empty in every test.
     */
    private val events = mutableListOf<String>()
    private val hooks = mutableListOf<String>()
    private val click = { hooks += "click"; Unit }
    private val impression = { hooks += "impression"; Unit }
    private val revenue = { r: Double, unit: String, network: String, currency: String, precision: PrecisionType ->
        hooks += "revenue $r $unit $network $currency $precision"
    }

    /** What an adapter reports on every callback: click, impression and a paid event. */
    private fun reportCommon(callback: MediationCallback) {
        callback.onAdClicked()
        callback.onAdImpression()
        callback.onPaidEvent(2.5, "unit-1", "GAM", "USD", PrecisionType.PRECISE)
    }

    /**
     * One paid event reaches the listener twice: first through the deprecated three-argument
     * onAdRevenuePaid, then through the five-argument one.
     */
    private val commonEvents = listOf("clicked", "impression", "revenue 2.5 unit-1 GAM", "revenue 2.5 unit-1 GAM USD PRECISE")
    /**
     * The revenue hook, by contrast, fires once with all five values.
     */
    private val commonHooks = listOf("click", "impression", "revenue 2.5 unit-1 GAM USD PRECISE")

    @Test
    fun bannerAndNativeEventsReachAdEventsListener() {
        val receiver = AdListenerReceiver(object : AdEventsListener() {
            override fun onAdImpression() { events += "impression" }
            override fun onAdClicked() { events += "clicked" }
            // The deprecated overload is overridden so that its call shows up in events.
            @Deprecated("test") override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String) { events += "revenue $revenue $adUnitId $network" }
            override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) {
                events += "revenue $revenue $adUnitId $network $currency $precisionType"
            }
        }, click, impression, revenue)
        // The receiver is passed as a MediationCallback, the type an adapter reports to.
        reportCommon(receiver)
        assertEquals(commonEvents, events)
        assertEquals(commonHooks, hooks)
    }

    @Test
    fun interstitialAndAppOpenEventsReachTheirListeners() {
        val interstitial = InterstitialAdListenerReceiver(object : InterstitialAdEventsListener() {
            override fun onAdOpened() { events += "opened" }
            override fun onAdClosed() { events += "closed" }
            override fun onAdImpression() { events += "impression" }
            override fun onAdClicked() { events += "clicked" }
            @Deprecated("test") override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String) { events += "revenue $revenue $adUnitId $network" }
            override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) {
                events += "revenue $revenue $adUnitId $network $currency $precisionType"
            }
        }, click, impression, revenue)
        interstitial.onAdOpened()
        reportCommon(interstitial)
        interstitial.onAdClosed()
        // Open and close reach the listener but add nothing to hooks.
        assertEquals(listOf("opened") + commonEvents + "closed", events)

        events.clear()
        val appOpen = AppOpenAdListenerReceiver(object : AppOpenAdEventsListener() {
            override fun onAdOpened() { events += "opened" }
            override fun onAdClosed() { events += "closed" }
            override fun onAdImpression() { events += "impression" }
            override fun onAdClicked() { events += "clicked" }
            override fun onFailure(adError: AdError?) { events += "failure ${adError?.errorCode}" }
            @Deprecated("test") override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String) { events += "revenue $revenue $adUnitId $network" }
            override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) {
                events += "revenue $revenue $adUnitId $network $currency $precisionType"
            }
        }, click, impression, revenue)
        appOpen.onAdOpened()
        reportCommon(appOpen)
        // A show failure with code 202 reaches the listener's onFailure.
        appOpen.onFailure(AdError(202, "Failed to show ad"))
        appOpen.onAdClosed()
        assertEquals(listOf("opened") + commonEvents + listOf("failure 202", "closed"), events)
        // hooks is not cleared with events, so the interstitial's and app open's hook calls
        // accumulate into commonHooks twice.
        assertEquals(commonHooks + commonHooks, hooks)
    }

    @Test
    fun rewardedAdapterEventsReachRewardedListener() {
        // Counts calls to the closed hook, which only the rewarded receiver takes; it is the third
        // argument, before revenue.
        var closedHook = 0
        val receiver = RewardedAdListenerReceiver(object : RewardedAdEventsListener() {
            override fun onUserEarnedReward(reward: Reward) { events += "reward ${reward.amount}" }
            override fun onVideoComplete() { events += "complete" }
            override fun onVideoClosed() { events += "closed" }
            override fun onVideoStart() { events += "start" }
            override fun onAdClicked() { events += "clicked" }
            override fun onAdImpression() { events += "impression" }
            @Deprecated("test") override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String) { events += "revenue $revenue $adUnitId $network" }
            override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) {
                events += "revenue $revenue $adUnitId $network $currency $precisionType"
            }
        }, click, impression, { closedHook++ }, revenue)
        // Typed as MediationRewardedCallback so every call goes through the interface an adapter
        // sees.
        val callback: MediationRewardedCallback = receiver
        callback.onVideoStart()
        reportCommon(callback)
        callback.onUserEarnedReward(Reward(10))
        callback.onVideoComplete()
        callback.onAdDismissed()
        // onAdDismissed reaches the listener as onVideoClosed, and the events follow call order.
        assertEquals(listOf("start") + commonEvents + listOf("reward 10", "complete", "closed"), events)
        assertEquals(commonHooks, hooks)
        // The dismissal fires the closed hook exactly once.
        assertEquals(1, closedHook)
    }

    @Test
    fun videoAdapterEventsReachVideoListener() {
        val receiver = VideoAdListenerReceiver(object : VideoAdEventsListener() {
            override fun onAdPlayed() { events += "played" }
            override fun onAdPaused() { events += "paused" }
            override fun onAdStopped() { events += "stopped" }
            override fun onAllAdCompleted() { events += "all completed" }
            override fun onAdSkipped() { events += "skipped" }
            override fun onSkippableStateChanged() { events += "skippable" }
            override fun onContentPauseRequested() { events += "content pause" }
            override fun onContentResumeRequested() { events += "content resume" }
            override fun onAdImpression() { events += "impression" }
            override fun onAdClicked() { events += "clicked" }
            @Deprecated("test") override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String) { events += "revenue $revenue $adUnitId $network" }
            override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) {
                events += "revenue $revenue $adUnitId $network $currency $precisionType"
            }
        }, click, impression, revenue)
        // The video callbacks map to the listener as follows: onVideoStarted to onAdPlayed,
        // onVideoPaused to onAdPaused, onVideoSkipped to onAdSkipped, onVideoCompleted to
        // onAdStopped and onAllAdsCompleted to onAllAdCompleted.
        val callback: MediationVideoCallback = receiver
        callback.onContentPauseRequested()
        callback.onVideoStarted()
        callback.onVideoPaused()
        callback.onSkippableStateChanged()
        callback.onVideoSkipped()
        callback.onVideoCompleted()
        callback.onAllAdsCompleted()
        callback.onContentResumeRequested()
        reportCommon(callback)
        assertEquals(
            listOf("content pause", "played", "paused", "skippable", "skipped", "stopped", "all completed", "content resume") + commonEvents,
            events
        )
        // Only the common triple reaches the hooks; the video-specific calls add nothing to them.
        assertEquals(commonHooks, hooks)
    }
}
