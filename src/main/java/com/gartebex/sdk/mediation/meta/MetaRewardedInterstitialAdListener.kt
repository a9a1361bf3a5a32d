/*
 * Forwards Meta rewarded interstitial events to the owning ad. A successful load passes the owner
 * itself to loadCallback. Later click, impression, completion and close events go to
 * rewardedCallback and are dropped while it is null.
 */
package com.gartebex.sdk.mediation.meta

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.RewardedInterstitialAdListener
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.sdk.mediation.MediationRewardedCallback

class MetaRewardedInterstitialAdListener(private val owner: MetaRewardedInterstitialAd) : RewardedInterstitialAdListener {
	override fun onError(ad: Ad?, error: AdError) {
		 // Every load error is reported with the same code, 205, and the same message; Meta's
		 // error details are not passed on.
		 AdFailureNotifier.notifyLoadFailure(
			205,
			"Failed to load ad",
			owner.loadCallback
		)
	}

	override fun onAdLoaded(ad: Ad?) {
		owner.loadCallback.onSuccess(owner).also {
			owner.rewardedCallback = it as? MediationRewardedCallback
		}
	}

	override fun onAdClicked(ad: Ad?) {
		owner.rewardedCallback?.onAdClicked()
	}

	override fun onLoggingImpression(ad: Ad?) {
		owner.rewardedCallback?.onAdImpression()
	}

	override fun onRewardedInterstitialCompleted() {
		owner.rewardedCallback?.onVideoComplete()
	}

	override fun onRewardedInterstitialClosed() {
		owner.rewardedCallback?.onAdClosed()
	}
}
