/*
 * Wraps a MediationAdListener so that any load result or failure flips an AtomicBoolean owned by
 * the caller before the delegate sees it. The flag only ever goes from false to true here, so it
 * answers whether any callback came, not which one or how many.
 */
package com.gartebex.sdk.mediation

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Marks that a response arrived, then forwards each callback to the delegate.
 */
class ResponseTrackingListener(
    private val responded: AtomicBoolean,
    private val delegate: MediationAdListener,
) : MediationAdListener() {
    /**
     * The flag is set before forwarding, so it is already true while the delegate runs and stays
     * true if the delegate throws.
     */
    override fun onFailure(adError: AdError) {
        responded.set(true)
        delegate.onFailure(adError)
    }

    /**
     * Each override repeats the set-then-forward pattern. The retry loop hands one instance to
     * every attempt, so a response in an earlier attempt leaves the flag true for later ones.
     */
    override fun onBannerAdLoaded(ad: MediationBannerAd) {
        responded.set(true)
        delegate.onBannerAdLoaded(ad)
    }

    override fun onBannerVideoAdLoaded(ad: MediationBannerVideoAd) {
        responded.set(true)
        delegate.onBannerVideoAdLoaded(ad)
    }

    override fun onInterstitialAdLoaded(ad: MediationInterstitialAd) {
        responded.set(true)
        delegate.onInterstitialAdLoaded(ad)
    }

    override fun onRewardedAdLoaded(ad: MediationRewardedAd) {
        responded.set(true)
        delegate.onRewardedAdLoaded(ad)
    }

    override fun onNativeAdLoaded(ad: MediationNativeAd) {
        responded.set(true)
        delegate.onNativeAdLoaded(ad)
    }

    override fun onNativeRewardAdLoaded(ad: MediationNativeRewardAd) {
        responded.set(true)
        delegate.onNativeRewardAdLoaded(ad)
    }

    override fun onNativeCustomFormatAdLoaded(ad: MediationNativeCustomFormatAd) {
        responded.set(true)
        delegate.onNativeCustomFormatAdLoaded(ad)
    }

    override fun onAppOpenAdLoaded(ad: MediationAppOpenAd) {
        responded.set(true)
        delegate.onAppOpenAdLoaded(ad)
    }

    override fun onVideoAdLoaded(ad: MediationVideoAd) {
        responded.set(true)
        delegate.onVideoAdLoaded(ad)
    }

    override fun onCarouselBannerAdLoaded(ad: MediationCarouselBannerAd) {
        responded.set(true)
        delegate.onCarouselBannerAdLoaded(ad)
    }

    override fun onCarouselNativeAdLoaded(ad: MediationCarouselNativeAd) {
        responded.set(true)
        delegate.onCarouselNativeAdLoaded(ad)
    }
}
