/*
 * Reports the outcome of an ad load through onFailure with an AdError or through a format-specific
 * callback that receives the loaded ad; @Keep stops these names from being stripped or renamed.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep

@Keep
interface AdListener {
    fun onFailure(adError: AdError)
    fun onBannerAdLoaded(ad: MediationBannerAd)
    fun onBannerVideoAdLoaded(ad: MediationBannerVideoAd)
    fun onInterstitialAdLoaded(ad: MediationInterstitialAd)
    fun onRewardedAdLoaded(ad: MediationRewardedAd)
    fun onNativeAdLoaded(ad: MediationNativeAd)
    fun onNativeRewardAdLoaded(ad: MediationNativeRewardAd)
    fun onNativeCustomFormatAdLoaded(ad: MediationNativeCustomFormatAd)
    fun onAppOpenAdLoaded(ad: MediationAppOpenAd)
    fun onVideoAdLoaded(ad: MediationVideoAd)
}
