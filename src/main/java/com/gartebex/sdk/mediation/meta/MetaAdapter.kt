/*
 * Connects the mediation layer's initialize and load requests to the Audience Network SDK. Each
 * supported load builds a format-specific wrapper that also acts as the SDK's listener, so load
 * results travel from the SDK through that wrapper to the caller's load callback. The banner and
 * rewarded wrappers start their own loads, while the adapter creates the SDK objects and starts
 * interstitial and native loads itself. Native custom format and unified requests fail immediately
 * with code 5 and never reach the SDK.
 */
package com.gartebex.sdk.mediation.meta

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.facebook.ads.AdSettings
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.BuildConfig
import com.facebook.ads.InterstitialAd
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.sdk.mediation.Adapter
import com.gartebex.sdk.mediation.InitializationCompleteCallback
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationConfiguration
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationInterstitialAd
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.MediationNativeCustomFormatAd
import com.gartebex.sdk.mediation.MediationRewardedAd
import com.gartebex.sdk.mediation.MediationUnifiedAd

internal class MetaAdapter : Adapter {

    @SuppressLint("HardwareIds")
    override fun initializeSdk(
        context: Context,
        configuration: MediationConfiguration,
        callback: InitializationCompleteCallback,
    ) {
        // The flag is the BuildConfig imported from the Audience Network package, not the app's
        // own build configuration.
        if (BuildConfig.DEBUG) {
            // The raw ANDROID_ID is registered as a test device and test mode is switched on, so
            // ads on this device are served in test mode.
            val hashedDeviceId = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.ANDROID_ID
            )
            AdSettings.addTestDevice(hashedDeviceId)
            AdSettings.isTestMode(context)
            AdSettings.setTestMode(true)
        }
        // Initialization runs once per process; a later call on an initialized SDK reports success
        // at once without a second listener round-trip.
        if (!AudienceNetworkAds.isInitialized(context)) {
            AudienceNetworkAds.buildInitSettings(context)
                .withInitListener { result ->
                    if (result.isSuccess) callback.onInitializationSucceeded() else callback.onInitializationFailed(result.message)
                }.initialize()
        } else {
            callback.onInitializationSucceeded()
        }
    }

    override fun loadBannerAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationCallback>,
    ) {
        val ad = MetaBannerAd(configuration, callback)
        ad.loadAd()
    }

    override fun loadInterstitialAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationCallback>,
    ) {
        val ad = MetaInterstitialAd(configuration, callback)
        // The SDK object must be assigned before the wrapper is used, because MetaInterstitialAd
        // reads its lateinit field in showAd and destroy. The wrapper itself is passed as the
        // listener, so load results reach it.
        ad.interstitialAd = InterstitialAd(configuration.context, configuration.adUnitId)
        ad.interstitialAd.loadAd(
            ad.interstitialAd.buildLoadAdConfig().withAdListener(ad).build()
        )
    }

    override fun loadNativeAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>,
    ) {
        // Every loader field is set before loadAd starts, so the listener callbacks find the
        // callback, ttl, media view and native ad already in place.
        val nativeAdLoader = MetaNativeAdLoader()
        nativeAdLoader.adLoadCallback = callback
        nativeAdLoader.ttl = configuration.ttl
        nativeAdLoader.mediaView = MediaView(configuration.context)
        nativeAdLoader.nativeAd = NativeAd(configuration.context, configuration.adUnitId)
        nativeAdLoader.nativeAd.loadAd(
            nativeAdLoader.nativeAd.buildLoadAdConfig().withAdListener(nativeAdLoader).build()
        )
    }

    override fun loadRewardedAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>,
    ) {
        val metaRewardedAd = MetaRewardedInterstitialAd(configuration, callback)
        metaRewardedAd.loadAd()
    }

    override fun loadNativeCustomFormatAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeCustomFormatAd, MediationCallback>,
    ) {
        AdFailureNotifier.notifyLoadFailure(5, "Meta sdk doesn't supports native custom ad", callback)
    }

    override fun loadUnifiedAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationUnifiedAd, MediationCallback>,
    ) {
        AdFailureNotifier.notifyLoadFailure(5, "Meta sdk doesn't supports unified ad", callback)
    }
}
