package com.gartebex.sdk.mediation

/**
 * Events of a rewarded ad. Adapters report the close as [onAdDismissed] and revenue as
 * [onPaidEvent]; both reach [onVideoClosed] and [onAdRevenuePaid].
 */
interface MediationRewardedCallback : MediationCallback {
    fun onUserEarnedReward(reward: Reward)
    fun onVideoComplete()
    fun onVideoStart()
    fun onVideoClosed()
    fun onNativeCustomFormatAdEvent(mediationNativeCustomFormatAd: MediationNativeCustomFormatAd, assetName: String)
    fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType)

    fun onAdDismissed() = onVideoClosed()
    fun onAdClosed() = onVideoClosed()

    override fun onPaidEvent(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) =
        onAdRevenuePaid(revenue, adUnitId, network, currency, precisionType)
}
