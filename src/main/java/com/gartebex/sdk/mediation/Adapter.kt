package com.gartebex.sdk.mediation

import android.content.Context

/**
 * An ad network's integration. Each load reports through its callback; a format an adapter does
 * not override reports nothing.
 */
interface Adapter {
    fun initializeSdk(context: Context, configuration: MediationConfiguration, callback: InitializationCompleteCallback)

    fun loadBannerAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationBannerAd, MediationCallback>) {}

    fun loadCarouselBannerAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationCarouselBannerAd, MediationCallback>) {}

    fun loadBannerVideoAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationBannerVideoAd, MediationCallback>) {}

    fun loadInterstitialAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationInterstitialAd, MediationCallback>) {}

    fun loadRewardedAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>) {}

    fun loadRewardedInterstitialAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>) {}

    fun loadNativeAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>) {}

    fun loadNativeRewardAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationNativeRewardAd, MediationCallback>) {}

    fun loadCarouselNativeAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationCarouselNativeAd, MediationCallback>) {}

    fun loadNativeCustomFormatAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationNativeCustomFormatAd, MediationCallback>) {}

    fun loadUnifiedAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationUnifiedAd, MediationCallback>) {}

    fun loadAppOpenAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationAppOpenAd, MediationCallback>) {}

    fun loadUnifiedAoiAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationAppOpenAd, MediationCallback>) {}

    fun loadVideoAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationVideoAd, MediationCallback>) {}
}
