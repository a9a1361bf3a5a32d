/*
 * Connects the mediation layer to the Google Mobile Ads SDK: it starts that SDK and turns each
 * load request into a format-specific wrapper that performs the AdMob load and reports through the
 * given callback. Each wrapper is kept in a per-format map keyed by ad unit id, which is how
 * setAdeCPM later reaches the live object. Native custom format and unified requests fail at once
 * and are never stored.
 */
package com.gartebex.sdk.mediation.admob

import android.content.Context

import androidx.annotation.Keep

import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.initialization.InitializationStatus
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.Adapter
import com.gartebex.sdk.mediation.InitializationCompleteCallback
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationAppOpenAd
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationConfiguration
import com.gartebex.sdk.mediation.MediationInterstitialAd
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.MediationNativeCustomFormatAd
import com.gartebex.sdk.mediation.MediationRewardedAd
import com.gartebex.sdk.mediation.MediationUnifiedAd
import com.gartebex.sdk.mediation.util.logDebug
import com.gartebex.sdk.mediation.util.logWithTag

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Keep
class AdMobAdapter : Adapter {
    /**
     * Each map holds at most one wrapper per ad unit, because a second load for the same id
     * replaces the entry, so only the newest wrapper gets eCPM updates; nothing in this class ever
     * removes an entry.
     */
    private var bannerAdMap: MutableMap<String, AdMobBannerAd> = mutableMapOf()
    private var nativeAdMap: MutableMap<String, AdMobNativeAdLoader> = mutableMapOf()
    private var interstitialAdMap: MutableMap<String, AdMobInterstitialAd> = mutableMapOf()
    private var rewardedAdMap: MutableMap<String, AdMobRewardedAd> = mutableMapOf()
    private var rewardedInterstitialAdMap: MutableMap<String, AdMobRewardedInterstitialAd> = mutableMapOf()
    private var appOpenAdMap: MutableMap<String, AdMobAppOpenAd> = mutableMapOf()

    /**
     * Looks up the wrapper by type and unit and writes the eCPM into it, and with no entry the
     * safe call makes this a no-op. For example, setAdeCPM(2.5, AdType.APP_OPEN, "u1") changes
     * only the app open wrapper for "u1". Native goes through the loader's ad, which may still be
     * unset before its load succeeds, and types not listed fall to the empty branch.
     */
    fun setAdeCPM(eCPM: Double, adType: AdType, adUnitId: String) {
        logDebug("setting eCPM $eCPM for adUnit $adUnitId")
        when (adType) {
            AdType.BANNER -> bannerAdMap[adUnitId]?.eCPM = eCPM
            AdType.NATIVE -> nativeAdMap[adUnitId]?.ad?.eCPM = eCPM
            AdType.INTERSTITIAL -> interstitialAdMap[adUnitId]?.eCPM = eCPM
            AdType.REWARDED -> rewardedAdMap[adUnitId]?.eCPM = eCPM
            AdType.REWARDED_INTERSTITIAL -> rewardedInterstitialAdMap[adUnitId]?.eCPM = eCPM
            AdType.APP_OPEN -> appOpenAdMap[adUnitId]?.eCPM = eCPM
            else -> {}
        }
    }

    override fun initializeSdk(
        context: Context,
        configuration: MediationConfiguration,
        callback: InitializationCompleteCallback,
    ) {
        // A configuration from a custom adapter reports success at once and skips MobileAds
        // initialization entirely.
        if (configuration.fromCustomAdapter) {
            callback.onInitializationSucceeded()
            return
        }

        // Initialization starts on an IO coroutine so this method returns at once; the scope is
        // not kept anywhere.
        CoroutineScope(Dispatchers.IO).launch {
            MobileAds.initialize(context) { initializationStatus ->
                onMobileAdsInitialized(callback, initializationStatus)
            }
        }
    }

    private fun onMobileAdsInitialized(
        callback: InitializationCompleteCallback,
        initializationStatus: InitializationStatus,
    ) {
        // Success is reported before, and regardless of, the per-adapter states, which are then
        // only logged, one line per status map entry.
        callback.onInitializationSucceeded()
        MobileAds.getInitializationStatus()?.adapterStatusMap?.forEach { (adapterClass, status) ->
            logAdapterStatus(adapterClass, status)
        }
    }

    private fun logAdapterStatus(
        adapterClass: String,
        status: AdapterStatus,
    ) {
        logWithTag(status.initializationState.name, adapterClass)
    }

    override fun loadBannerAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationCallback>,
    ) {
        // The wrapper is stored after its load has started, so it stays in the map even if that
        // load later fails.
        bannerAdMap[configuration.adUnitId] =
            AdMobBannerAd(configuration, callback).apply { loadAd() }
        logWithTag(configuration.adUnitId, "")
    }

    override fun loadInterstitialAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationCallback>,
    ) {
        interstitialAdMap[configuration.adUnitId] =
            AdMobInterstitialAd(configuration, callback).apply {
                loadAd()
            }
    }

    override fun loadNativeAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>,
    ) {
        // The native loader gets configuration and callback in its load call, not its constructor;
        // the stored loader's ad is what setAdeCPM updates.
        nativeAdMap[configuration.adUnitId] =
            AdMobNativeAdLoader().apply { loadNativeAd(configuration, callback) }
    }

    override fun loadRewardedAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>,
    ) {
        rewardedAdMap[configuration.adUnitId] =
            AdMobRewardedAd(configuration, callback).apply {
                loadAd()
            }
    }

    override fun loadRewardedInterstitialAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>,
    ) {
        rewardedInterstitialAdMap[configuration.adUnitId] =
            AdMobRewardedInterstitialAd(configuration, callback).apply { loadAd() }
    }

    override fun loadAppOpenAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationAppOpenAd, MediationCallback>,
    ) {
        appOpenAdMap[configuration.adUnitId] =
            AdMobAppOpenAd(configuration, callback).apply { loadAd() }
    }

    override fun loadNativeCustomFormatAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeCustomFormatAd, MediationCallback>,
    ) {
        // Fails the request immediately with the fixed code 5 through the load callback, and no
        // wrapper is created or stored; unified ads below are handled the same way.
        AdFailureNotifier.notifyLoadFailure(
            5,
            "AdMob sdk doesn't supports native custom ad",
            callback,
        )
    }

    override fun loadUnifiedAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationUnifiedAd, MediationCallback>,
    ) {
        AdFailureNotifier.notifyLoadFailure(
            5,
            "AdMob sdk doesn't supports unified ad",
            callback,
        )
    }
}
