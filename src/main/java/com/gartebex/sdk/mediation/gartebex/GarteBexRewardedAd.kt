/*
 * Rewarded form of the shared full-screen ad. It loads like the interstitial and reports video
 * start when the screen presents it. On dismissal it grants the reward and video complete only if
 * an impression was recorded, then reports dismissed.
 */
package com.gartebex.sdk.mediation.gartebex

import android.content.Context
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationRewardedAd
import com.gartebex.sdk.mediation.MediationRewardedCallback
import com.gartebex.sdk.mediation.Reward

/**
 * A direct rewarded ad: shown in the full-screen screen, it reports start, impression, clicks and
 * closed, and the reward when the viewer closes it after its impression.
 */
internal class GarteBexRewardedAd(
    configuration: MediationAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>,
) : GarteBexFullscreenAd(configuration, AdType.REWARDED), MediationRewardedAd {
    override var mediationCallback: MediationRewardedCallback? = null
    override val eventCallback: MediationCallback? get() = mediationCallback

    fun loadAd() = load(
        onLoaded = { mediationCallback = callback.onSuccess(this) as? MediationRewardedCallback },
        onFailure = { callback.onFailure(it) },
    )

    override fun showAd(context: Context) = show(context)

    /**
     * Gives the loaded ad's raw reward object, or a config holding null before a load.
     */
    override fun rewardConfig() = RewardConfig(ad?.reward)

    override fun onAdPresented() {
        mediationCallback?.onVideoStart()
    }

    override fun onAdDismissed() {
        super.onAdDismissed()
        // Closing before the impression yields only onAdDismissed. The amount falls back to 1 when
        // the reward or its "amount" field is missing, so a missing reward still gives Reward(1).
        if (impressionTracked) {
            mediationCallback?.onUserEarnedReward(Reward(ad?.reward?.get("amount")?.asInt ?: 1))
            mediationCallback?.onVideoComplete()
        }
        mediationCallback?.onAdDismissed()
    }
}
