/*
 * Gives every ad-loaded callback an empty body, so a subclass overrides only the formats it
 * handles. The Keep annotation stops code shrinking from removing or renaming this class.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep

@Keep
abstract class MediationAdListener : AdListener {
    override fun onBannerAdLoaded(ad: MediationBannerAd) {}

    override fun onInterstitialAdLoaded(ad: MediationInterstitialAd) {}

    override fun onRewardedAdLoaded(ad: MediationRewardedAd) {}

    override fun onBannerVideoAdLoaded(ad: MediationBannerVideoAd) {}

    override fun onNativeAdLoaded(ad: MediationNativeAd) {}

    /**
     * These two carousel hooks are declared open here rather than overriding AdListener, so they
     * exist only on this class and its subclasses.
     */
    open fun onCarouselBannerAdLoaded(ad: MediationCarouselBannerAd) {}
    open fun onCarouselNativeAdLoaded(ad: MediationCarouselNativeAd) {}

    override fun onNativeCustomFormatAdLoaded(ad: MediationNativeCustomFormatAd) {}

    override fun onNativeRewardAdLoaded(ad: MediationNativeRewardAd) {}

    override fun onAppOpenAdLoaded(ad: MediationAppOpenAd) {}

    override fun onVideoAdLoaded(ad: MediationVideoAd) {}

}
