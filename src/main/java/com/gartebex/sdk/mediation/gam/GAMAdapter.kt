/*
 * Connects the mediation layer's Adapter contract to Google Mobile Ads and Ad Manager.
 * initializeSdk applies content rating settings and starts MobileAds, unless the configuration
 * comes from a custom adapter. Each load method creates a format-specific loader, starts it and
 * stores it under the ad unit id, so setAdeCPM can later push an eCPM onto it. A later load for
 * the same ad unit id replaces the stored loader. buildAdRequest turns a configuration's
 * targeting, publisher-provided id and collapsible placement into an AdManagerAdRequest, and
 * addCustomTargetingSafely keeps a failing single-value targeting call from aborting the build.
 */
package com.gartebex.sdk.mediation.gam

import android.content.Context
import android.os.Bundle
import androidx.annotation.Keep
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.Adapter
import com.gartebex.sdk.mediation.InitializationCompleteCallback
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationAppOpenAd
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationBannerVideoAd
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
import com.gartebex.sdk.mediation.MediationVideoAd
import com.gartebex.sdk.mediation.buildTargetingMap
import com.gartebex.sdk.mediation.util.logDebug
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.nativead.NativeAdOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Keep
class GAMAdapter : Adapter {

    // To retrieve ad loaders at a later time for updating eCPM
    private val bannerAdMap = mutableMapOf<String, GAMBannerAd?>()
    /**
     * setAdeCPM updates this map for both BANNER and NATIVE, so a unified loader receives the eCPM
     * whichever of the two types is reported.
     */
    private val unifiedAdMap = mutableMapOf<String, GAMUnifiedAdLoader?>()
    private val nativeAdMap = mutableMapOf<String, GAMNativeAdLoader?>()
    private val interstitialAdMap = mutableMapOf<String, GAMInterstitialAd?>()
    private val rewardedAdMap = mutableMapOf<String, GAMRewardedAd?>()
    private val rewardedInterstitialAdMap = mutableMapOf<String, GAMRewardedInterstitialAd?>()
    private val appOpenAdMap = mutableMapOf<String, GamAppOpenAd?>()
    /**
     * Shared by the INTERSTITIAL and APP_OPEN branches of setAdeCPM, because a unified AOI loader
     * can serve either format.
     */
    private val unifiedAOIAdMap = mutableMapOf<String, GAMUnifiedAoiAd?>()
    private val carouselBannerAdMap = mutableMapOf<String, GAMCarouselBannerAdLoader?>()
    private val carouselNativeAdMap = mutableMapOf<String, GAMCarouselNativeAdLoader?>()

    /**
     * Finds the loader stored under adUnitId in every map tied to adType and sets its eCPM. Safe
     * calls skip ad units that were never loaded or were stored as null, and types without a map,
     * such as banner video, fall to the empty else branch. For example, an eCPM of 1.5 for BANNER
     * on unit "u1" reaches both bannerAdMap["u1"] and unifiedAdMap["u1"] if present.
     */
    fun setAdeCPM(eCPM: Double, adType: AdType, adUnitId: String) {
        logDebug("setting eCPM $eCPM for adUnit $adUnitId")
        when (adType) {
            AdType.BANNER -> {
                bannerAdMap[adUnitId]?.eCPM = eCPM
                unifiedAdMap[adUnitId]?.eCPM = eCPM
            }
            AdType.NATIVE -> {
                // Here the eCPM goes onto the loader's ad rather than the loader itself, so
                // nothing changes until that ad is non-null.
                nativeAdMap[adUnitId]?.ad?.eCPM = eCPM
                unifiedAdMap[adUnitId]?.eCPM = eCPM
            }
            AdType.INTERSTITIAL -> {
                interstitialAdMap[adUnitId]?.eCPM = eCPM
                unifiedAOIAdMap[adUnitId]?.eCPM = eCPM
            }
            AdType.REWARDED -> rewardedAdMap[adUnitId]?.eCPM = eCPM
            AdType.REWARDED_INTERSTITIAL -> rewardedInterstitialAdMap[adUnitId]?.eCPM = eCPM
            AdType.APP_OPEN -> {
                appOpenAdMap[adUnitId]?.eCPM = eCPM
                unifiedAOIAdMap[adUnitId]?.eCPM = eCPM
            }
            else -> {}
        }
    }

    /**
     * Applies the content rating from the configuration, then either starts MobileAds and reports
     * through its completion listener or, for custom adapters, reports success at once.
     */
    override fun initializeSdk(
        context: Context,
        configuration: MediationConfiguration,
        callback: InitializationCompleteCallback
    ) {
        // Configuration of Content Ratings:
        configuration.contentRating?.let {
            // Any non-null rating also sets both the child-directed and the under-age-of-consent
            // tags to 1. With no rating, the request configuration is not touched at all.
            MobileAds.setRequestConfiguration(
                RequestConfiguration.Builder()
                    .setMaxAdContentRating(it)
                    .setTagForChildDirectedTreatment(1)
                    .setTagForUnderAgeOfConsent(1)
                    .build()
            )
            logDebug(it, "Setting Content Rating :")
        }

        // When the configuration comes from a custom adapter, MobileAds is not initialized here
        // and success is reported at once.
        if (!configuration.fromCustomAdapter) {
            // MobileAds.initialize runs on an IO coroutine, so initializeSdk returns before
            // initialization finishes. The callback fires later from the MobileAds completion
            // listener.
            CoroutineScope(Dispatchers.IO).launch {
                MobileAds.initialize(context) { status ->
                    reportInitializationStatus(callback, status)
                }
            }
        } else {
            callback.onInitializationSucceeded()
        }
    }

    // Reports success, then logs the current state of each mediation adapter.
    private fun reportInitializationStatus(
        callback: InitializationCompleteCallback,
        status: InitializationStatus
    ) {
        // Success is reported before the adapter states are read. Those states are only logged, so
        // a failed mediation adapter does not change the outcome.
        callback.onInitializationSucceeded()

        // Log status for each adapter initialization
        MobileAds.getInitializationStatus()?.adapterStatusMap?.forEach { (adapterName, adapterStatus) ->
            logDebug(adapterStatus.initializationState.name, adapterName)
        }
    }

    override fun loadBannerAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationCallback>
    ) {
        // Same pattern as the other load methods: build the loader, start loading inside apply,
        // then store it under the ad unit id, replacing any earlier loader for that id.
        bannerAdMap[configuration.adUnitId] = GAMBannerAd(configuration, callback).apply {
            loadAd()
        }
    }

    override fun loadInterstitialAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationCallback>
    ) {
        interstitialAdMap[configuration.adUnitId] = GAMInterstitialAd(configuration, callback).apply {
            loadAd()
        }
    }

    override fun loadNativeAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>
    ) {
        // Native loaders take the configuration in the load call rather than the constructor. The
        // stored loader is what setAdeCPM reaches through its ad.
        nativeAdMap[configuration.adUnitId] = GAMNativeAdLoader().apply {
            loadNativeAd(configuration, callback)
        }
    }

    override fun loadCarouselBannerAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationCarouselBannerAd, MediationCallback>
    ) {
        // Stored for lookup by ad unit id, but setAdeCPM has no branch that reads this map.
        carouselBannerAdMap[configuration.adUnitId] = GAMCarouselBannerAdLoader().apply {
            loadCarouselBannerAd(configuration, callback)
        }
    }

    override fun loadCarouselNativeAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationCarouselNativeAd, MediationCallback>
    ) {
        // As with carousel banners, this map is filled here but no branch of setAdeCPM reads it.
        carouselNativeAdMap[configuration.adUnitId] = GAMCarouselNativeAdLoader().apply {
            loadCarouselNativeAd(configuration, callback)
        }
    }

    override fun loadRewardedAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>
    ) {
        rewardedAdMap[configuration.adUnitId] = GAMRewardedAd(configuration, callback).apply {
            loadAd()
        }
    }

    override fun loadRewardedInterstitialAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>
    ) {
        // Kept apart from rewardedAdMap, so eCPM for these loaders must arrive as
        // REWARDED_INTERSTITIAL, not REWARDED.
        rewardedInterstitialAdMap[configuration.adUnitId] =
            GAMRewardedInterstitialAd(configuration, callback).apply {
                loadAd()
            }
    }

    override fun loadUnifiedAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationUnifiedAd, MediationCallback>
    ) {
        unifiedAdMap[configuration.adUnitId] = GAMUnifiedAdLoader(configuration, callback).apply {
            loadUnifiedAd()
        }
    }

    override fun loadNativeCustomFormatAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeCustomFormatAd, MediationCallback>
    ) {
        // Custom format loaders share nativeAdMap with loadNativeAd, so a NATIVE eCPM reaches them
        // too, and the last load for a unit id wins.
        GAMNativeAdLoader().also {
            it.loadNativeCustomFormatAd(configuration, callback)
            nativeAdMap[configuration.adUnitId] = it
        }
    }

    override fun loadAppOpenAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationAppOpenAd, MediationCallback>
    ) {
        // Stored so both APP_OPEN and, for the unified variant below, INTERSTITIAL updates can
        // find a loader.
        appOpenAdMap[configuration.adUnitId] = GamAppOpenAd(configuration, callback).apply {
            loadAd()
        }
    }

    override fun loadUnifiedAoiAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationAppOpenAd, MediationCallback>
    ) {
        // The unified AOI loader reports through an app-open callback, but setAdeCPM updates it
        // under both INTERSTITIAL and APP_OPEN.
        unifiedAOIAdMap[configuration.adUnitId] = GAMUnifiedAoiAd(configuration, callback).apply {
            loadAd()
        }
    }

    override fun loadBannerVideoAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerVideoAd, MediationCallback>
    ) {
        // Delegates to the Adapter default. No loader is stored, so setAdeCPM has nothing to
        // update for this format.
        super.loadBannerVideoAd(configuration, callback)
    }

    override fun loadVideoAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationVideoAd, MediationCallback>
    ) {
        // Delegates to the Adapter default, and nothing is kept for eCPM updates.
        super.loadVideoAd(configuration, callback)
    }

    override fun loadNativeRewardAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeRewardAd, MediationCallback>
    ) {
        // Delegates to the Adapter default, and nothing is kept for eCPM updates.
        super.loadNativeRewardAd(configuration, callback)
    }
}

/**
 * Maps a size keyword to its native media aspect ratio.
 */
fun parseSizeKeyword(keyword: String?) = when (keyword) {
    "square" -> NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_SQUARE
    "portrait" -> NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_PORTRAIT
    "landscape" -> NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_LANDSCAPE
    "any" -> NativeAdOptions.NATIVE_MEDIA_ASPECT_RATIO_ANY
    else -> null
}

/**
 * Build an AdManagerAdRequest from a MediationAdConfiguration and optional targeting map.
 *
 * - If fromCustomAdapter is false: combine the configuration's targeting with the provided
 *   customTargetingMap and add every entry to the builder.
 * - If fromCustomAdapter is true: no custom targeting is added.
 * - If a key maps to a value with more than one element, call
 *   builder.addCustomTargeting(key, valueList) when such an overload is found at runtime.
 *   If it is missing or fails, fall back to addCustomTargeting(key, joinedString).
 * - If a key maps to a single-element list, use addCustomTargeting(key, singleValue).
 */
internal fun buildAdRequest(
    configuration: MediationAdConfiguration,
    customTargetingMap: Map<String, String?>?,
): AdManagerAdRequest {
    val builder = AdManagerAdRequest.Builder()
    logDebug(configuration.fromCustomAdapter.toString(), "fromCustomAdapter value")
    if (!configuration.fromCustomAdapter) {
        logDebug(configuration.adTargeting.toString(), "adding ad targeting values")
        // Values in finalMap are lists whose size picks the branch below.
        val finalMap = buildTargetingMap(configuration, customTargetingMap)
        logDebug(finalMap.toString(), "adding targeting values from map")
        // Add targetings to builder
        for ((key, valueList) in finalMap) {
            logDebug("adding custom targeting to gam ${key} ${valueList}")
            // If single value, use addCustomTargeting(key, value)
            when {
                // A key whose list is empty matches neither branch and is left off the request. A
                // single element that is null is dropped as well.
                valueList.size == 1 -> {
                    val singleValue = valueList.firstOrNull()
                    if (singleValue != null) addCustomTargetingSafely(builder, key, singleValue)
                }
                valueList.size > 1 -> {
                    if (valueList.isNotEmpty()) {
                        // Prefer addCustomTargeting(String, List<String>) if available via reflection
                        val accepted = kotlin.runCatching {
                            // Scans the builder's public methods for addCustomTargeting taking a
                            // String and a List or Collection. Any exception, from the search or
                            // from invoke, turns into false through getOrDefault. For example, key
                            // "genre" with ["a", "b"] is passed as one list when that overload
                            // exists.
                            val method = (builder::class.java.methods.firstOrNull { m ->
                                m.name == "addCustomTargeting" &&
                                        m.parameterTypes.size == 2 &&
                                        m.parameterTypes[0] == String::class.java &&
                                        (java.util.List::class.java.isAssignableFrom(m.parameterTypes[1]) ||
                                                java.util.Collection::class.java.isAssignableFrom(m.parameterTypes[1]))
                            })
                            if (method != null) {
                                method.invoke(builder, key, valueList)
                                true
                            } else false
                        }.getOrDefault(false)

                        // Reached when no list overload was found or calling it threw. ["a", "b"]
                        // becomes the single value "a,b".
                        if (!accepted) {
                            // Fallback: join into single string
                            val joined = valueList.joinToString(",")
                            addCustomTargetingSafely(builder, key, joined)
                        }
                    }
                }
            }
        }
    }

    // Add publisher-provided id when present
    configuration.publisherProvidedId?.let { provided ->
        builder.setPublisherProvidedId(provided)
    }
    // This is applied even when fromCustomAdapter is true, just like the publisher-provided id
    // above. The placement string is passed unchanged under the "collapsible" key in the AdMob
    // network extras.
    configuration.collapsiblePlacement?.let { placement ->
        val extras = Bundle().apply {
            putString("collapsible", placement)
        }
        builder.addNetworkExtrasBundle(
            AdMobAdapter::class.java,
            extras
        )
    }

    // The builder holds only what was added above. With fromCustomAdapter true and no id or
    // placement, the result is a plain request.
    return builder.build()
}

/**
 * Catches any throwable from addCustomTargeting, logs the key and the exception's simple class
 * name, and skips that key. The caller keeps building the request with its remaining entries.
 */
fun addCustomTargetingSafely(
    builder: AdManagerAdRequest.Builder,
    key: String,
    value: String,
) {
    runCatching { builder.addCustomTargeting(key, value) }
        .onFailure { error ->
            logDebug(
                "GMA addCustomTargeting(String) unavailable; skipping key=${key}. ${error.javaClass.simpleName}",
                "GAMAdapter",
            )
        }
}
