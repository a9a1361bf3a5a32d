/*
 * Sets the contract between the mediation core and one ad network's integration. The core calls
 * initializeSdk first, then any load method for the format a placement needs. Each load method
 * names, through its callback's type, the ad interface a success must deliver. Results never come
 * back as return values; they arrive through the callback, and an adapter may answer from any
 * thread its network uses. Because every load method has a body, the core can call any format on
 * any adapter without checking first what it supports.
 */
package com.gartebex.sdk.mediation

import android.content.Context
import com.gartebex.internal.obfuscated.AdFailureNotifier

/**
 * An ad network's integration. Each load reports through its callback; a format an adapter does
 * not override fails with code 5.
 */
interface Adapter {
    /**
     * This is the only member with no default body, so each adapter must implement it and report
     * its outcome through callback.
     */
    fun initializeSdk(context: Context, configuration: MediationConfiguration, callback: InitializationCompleteCallback)

    fun loadBannerAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationBannerAd, MediationCallback>) =
        unsupported("banner", callback)

    fun loadCarouselBannerAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationCarouselBannerAd, MediationCallback>) =
        unsupported("carousel banner", callback)

    fun loadBannerVideoAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationBannerVideoAd, MediationCallback>) =
        unsupported("banner video", callback)

    fun loadInterstitialAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationInterstitialAd, MediationCallback>) =
        unsupported("interstitial", callback)

    fun loadRewardedAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>) =
        unsupported("rewarded", callback)

    /**
     * Shares MediationRewardedAd with loadRewardedAd, so the core gets the same ad interface for
     * both rewarded formats.
     */
    fun loadRewardedInterstitialAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>) =
        unsupported("rewarded interstitial", callback)

    fun loadNativeAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>) =
        unsupported("native", callback)

    fun loadNativeRewardAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationNativeRewardAd, MediationCallback>) =
        unsupported("native reward", callback)

    fun loadCarouselNativeAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationCarouselNativeAd, MediationCallback>) =
        unsupported("carousel native", callback)

    fun loadNativeCustomFormatAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationNativeCustomFormatAd, MediationCallback>) =
        unsupported("native custom", callback)

    fun loadUnifiedAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationUnifiedAd, MediationCallback>) =
        unsupported("unified", callback)

    fun loadAppOpenAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationAppOpenAd, MediationCallback>) =
        unsupported("app open", callback)

    /**
     * Delivers a MediationAppOpenAd, like loadAppOpenAd; only the failure message tells the two
     * apart.
     */
    fun loadUnifiedAoiAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationAppOpenAd, MediationCallback>) =
        unsupported("unified app open", callback)

    fun loadVideoAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationVideoAd, MediationCallback>) =
        unsupported("video", callback)

    /**
     * Calls onFailure at once, inside the load call, and never calls onSuccess. The message uses
     * the runtime class's simple name, so it names the concrete adapter rather than this
     * interface. Because the function is private, an adapter cannot change this message or its
     * code 5; it can only override the load method itself.
     */
    private fun unsupported(format: String, callback: MediationAdLoadCallback<*, *>) =
        AdFailureNotifier.notifyLoadFailure(5, "${javaClass.simpleName} doesn't supports $format ad", callback)
}
