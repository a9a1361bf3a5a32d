/*
 * Wraps a Meta rewarded interstitial as a MediationRewardedAd. loadAd must run first: it builds
 * the Meta ad from the configuration's context and ad unit id and attaches a listener, which
 * reports the result to loadCallback. showAd does nothing until a load has created the ad. destroy
 * releases the ad and clears the reference, so later showAd calls do nothing.
 */
package com.gartebex.sdk.mediation.meta

import android.content.Context
import android.content.pm.ActivityInfo
import com.facebook.ads.RewardedInterstitialAd
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationRewardedAd
import com.gartebex.sdk.mediation.MediationRewardedCallback
import com.gartebex.sdk.mediation.SDK

class MetaRewardedInterstitialAd(
	val adConfiguration: MediationAdConfiguration,
	val loadCallback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>
) :
	MediationRewardedAd {

	var rewardedCallback: MediationRewardedCallback? = null
	var rewardedAd: RewardedInterstitialAd? = null
	/**
	 * An alias over rewardedCallback, so the mediation layer and the listener read and write the
	 * same field.
	 */
	override var mediationCallback: MediationRewardedCallback?
		get() = rewardedCallback
		set(value) {
			rewardedCallback = value
		}




	override val adType: AdType
		get() = AdType.REWARDED

	override val sdk: SDK
		get() = SDK.META

	/**
	 * Creates the rewarded interstitial and loads it; its listener reports the result to
	 * [loadCallback].
	 */
	fun loadAd() {
		rewardedAd = RewardedInterstitialAd(adConfiguration.context, adConfiguration.adUnitId).also {
			it.loadAd(it.buildLoadAdConfig().withAdListener(MetaRewardedInterstitialAdListener(this)).build())
		}
	}

	override fun showAd(context: Context) {
		rewardedAd?.let {
			it.show(
				it.buildShowAdConfig()
					?.withAppOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
					?.build()
			)
		}
	}

	override val ttl: Long
		get() = adConfiguration.ttl

	override fun destroy() {
		rewardedAd?.destroy()
		rewardedAd = null
	}

}
