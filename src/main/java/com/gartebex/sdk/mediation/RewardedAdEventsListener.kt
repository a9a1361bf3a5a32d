/*
 * Defines the callbacks a publisher overrides to follow a rewarded ad; the six lifecycle callbacks
 * are abstract, while both revenue callbacks default to doing nothing.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep

@Keep
abstract class RewardedAdEventsListener {
    abstract fun onUserEarnedReward(reward: Reward)
    abstract fun onVideoComplete()
    abstract fun onVideoClosed()
    abstract fun onVideoStart()
    abstract fun onAdClicked()
    abstract fun onAdImpression()

   /**
    * RewardedAdListenerReceiver still calls this alongside the five-argument overload, so
    * overriding both reports each revenue event twice.
    */
   @Deprecated(
       message = "This callback will be removed in the future. Please start using the new onRevenuePaid with extra parameters such as currency and precisionType",
       level = DeprecationLevel.WARNING,
       replaceWith = ReplaceWith(
           expression = "onAdRevenuePaid(revenue, adUnitId, network, currency, precisionType)",
           imports = ["com.gartebex.sdk.mediation.RewardedAdEventsListener"]
       )
   )
    open fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String){}
    open fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) {}
}
