/*
 * Serves as the entry point the mediation layer calls to load each ad format from this network.
 * Each load method creates a fresh loader or ad object per request and hands it the configuration
 * and callback. The adapter keeps no state of its own, and results go back only through the
 * callback given. Banner, interstitial, rewarded and unified loads build the ad object itself and
 * call its load method. Native, custom-format, native-reward and both carousel formats go through
 * separate loader classes. Initialization needs no work and reports success at once.
 */
package com.gartebex.sdk.mediation.gartebex

import android.content.Context
import androidx.annotation.Keep
import com.gartebex.sdk.mediation.Adapter
import com.gartebex.sdk.mediation.InitializationCompleteCallback
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationCarouselBannerAd
import com.gartebex.sdk.mediation.MediationCarouselNativeAd
import com.gartebex.sdk.mediation.MediationConfiguration
import com.gartebex.sdk.mediation.MediationInterstitialAd
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.MediationNativeCustomFormatAd
import com.gartebex.sdk.mediation.MediationNativeRewardAd
import com.gartebex.sdk.mediation.MediationRewardedAd
import com.gartebex.sdk.mediation.MediationUnifiedAd

@Keep
class GarteBexAdapter : Adapter {

    override fun initializeSdk(
        context: Context,
        configuration: MediationConfiguration,
        callback: InitializationCompleteCallback
    ) {
        // Reports success synchronously without using context or configuration, so any load can
        // follow right away.
        callback.onInitializationSucceeded()
    }

    override fun loadBannerAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationCallback>
    ) {
        // The ad object built here loads itself, and the adapter holds no reference to it
        // afterwards, so the callback is the only path back.
        GarteBexBannerAd(configuration, callback).loadAd()
    }

    override fun loadInterstitialAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationCallback>
    ) {
        GarteBexInterstitialAd(configuration, callback).loadAd()
    }

    override fun loadNativeAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>
    ) {
        // Native, custom-format and native-reward loads all use GarteBexNativeAdLoader, but each
        // call creates its own instance.
        GarteBexNativeAdLoader().loadNativeAd(configuration, callback)
    }

    override fun loadCarouselBannerAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationCarouselBannerAd, MediationCallback>
    ) {
        // Carousel banner and carousel native formats each have their own loader class, created
        // new on every call.
        GarteBexCarouselBannerAdLoader().loadCarouselBannerAd(configuration, callback)
    }

    override fun loadCarouselNativeAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationCarouselNativeAd, MediationCallback>
    ) {
        GarteBexCarouselNativeAdLoader().loadCarouselNativeAd(configuration, callback)
    }

    override fun loadRewardedAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>
    ) {
        GarteBexRewardedAd(configuration, callback).loadAd()
    }

    override fun loadNativeCustomFormatAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeCustomFormatAd, MediationCallback>
    ) {
        GarteBexNativeAdLoader().loadNativeCustomAd(configuration, callback)
    }

    override fun loadUnifiedAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationUnifiedAd, MediationCallback>
    ) {
        // Unlike the native loaders, the unified loader takes configuration and callback in its
        // constructor, and loadUnifiedAd takes no arguments.
        GarteBexUnifiedAdLoader(configuration, callback).loadUnifiedAd()
    }

    override fun loadNativeRewardAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeRewardAd, MediationCallback>
    ) {
        GarteBexNativeAdLoader().loadNativeRewardAd(configuration, callback)
    }
}
