package com.gartebex.sdk.mediation.meta

import android.content.Context
import android.content.pm.ActivityInfo
import com.facebook.ads.RewardedInterstitialAd
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationRewardedAd
import com.gartebex.sdk.mediation.MediationRewardedCallback
import com.gartebex.sdk.mediation.SDK

class MetaRewardedInterstitialAd(
	val adConfiguration: MediationAdConfiguration,
	val loadCallback: MediationAdLoadCallback
) :
	MediationRewardedAd {

	var rewardedCallback: MediationRewardedCallback? = null
	var rewardedAd: RewardedInterstitialAd? = null
	override fun getMediationCallback(): MediationRewardedCallback? {
		return rewardedCallback
	}


	override fun setMediationCallback(mediationCallback: MediationRewardedCallback?) {
		rewardedCallback = mediationCallback
	}

	override fun getAdType(): AdType {
		return AdType.REWARDED
	}

	override fun getSdk(): SDK {
		return SDK.META
	}

	override fun showAd(context: Context) {
		// Does nothing when no ad is loaded or after destroy.
		rewardedAd?.let {
			it.show(
				it.buildShowAdConfig()
					?.withAppOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
					?.build()
			)
		}
	}

	override fun getTtl(): Long {
		// The lifetime comes from the configuration, not from the loaded ad.
		return adConfiguration.ttl
	}

	override fun destroy() {
		rewardedAd?.destroy()
		// Clearing the reference makes a later showAd do nothing.
		rewardedAd = null
	}

}
