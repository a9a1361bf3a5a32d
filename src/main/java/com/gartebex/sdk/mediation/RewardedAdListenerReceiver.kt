/*
 * Adapts mediation rewarded-ad callbacks to a publisher's RewardedAdEventsListener by forwarding
 * each event to it. For close, click, impression and revenue, a supplied lambda also runs, always
 * after the listener returns, so the lambdas see each event after the publisher does. Native
 * custom format events are ignored.
 */
package com.gartebex.sdk.mediation

class RewardedAdListenerReceiver(
    private val listener: RewardedAdEventsListener,
    private val onAdClicked: () -> Unit,
    private val onAdImpression: () -> Unit,
    private val onAdClosed: () -> Unit,
    private val onAdRevenuePaid: (revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) -> Unit
) :
    MediationRewardedCallback {
    override fun onUserEarnedReward(reward: Reward) {
        listener.onUserEarnedReward(reward)
    }

    override fun onVideoComplete() {
        listener.onVideoComplete()
    }

    override fun onVideoClosed() {
        listener.onVideoClosed()
        onAdClosed.invoke()
    }

    override fun onVideoStart() {
        listener.onVideoStart()
    }

    override fun onAdClicked() {
        listener.onAdClicked()
        // Explicit invoke: a plain call would resolve to this member function
        onAdClicked.invoke()
    }

    override fun onAdImpression() {
        listener.onAdImpression()
        onAdImpression.invoke()
    }

    override fun onNativeCustomFormatAdEvent(
        mediationNativeCustomFormatAd: MediationNativeCustomFormatAd,
        assetName: String
    ) {

    }

    override fun onAdRevenuePaid(
        revenue: Double,
        adUnitId: String,
        network: String,
        currency: String,
        precisionType: PrecisionType
    ) {
        // Calls the deprecated overload first, then the new one, so listeners overriding either
        // one still receive revenue.
        listener.onAdRevenuePaid(revenue, adUnitId, network)
        listener.onAdRevenuePaid(revenue, adUnitId, network, currency, precisionType)
        onAdRevenuePaid.invoke(revenue, adUnitId, network, currency, precisionType)
    }
}
