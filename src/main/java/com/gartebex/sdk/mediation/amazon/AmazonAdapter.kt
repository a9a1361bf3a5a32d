/*
 * Connects the Amazon bidding SDK to the mediation layer's Adapter contract. Initialization
 * registers the configured app id, switches off testing, logging and geolocation, and reports
 * success at once. Banner and unified loads send one Amazon bid request built from the first
 * configured size and hand the response to format-specific callback wrappers. Interstitial and
 * rewarded loads delegate to their ad objects' requestAd, native loads fail straight away, and the
 * remaining formats fall back to the Adapter defaults. Two extensions on MediationAdConfiguration
 * turn a bid into an eCPM and merge a bid's keys into the ad targeting.
 */
package com.gartebex.sdk.mediation.amazon

import android.content.Context
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.amazon.device.ads.SDKUtilities
import com.gartebex.internal.obfuscated.AdFailureNotifier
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

class AmazonAdapter : Adapter {
    override fun initializeSdk(
        context: Context,
        configuration: MediationConfiguration,
        callback: InitializationCompleteCallback
    ) {
        // The application context is passed rather than the caller's, so the registration is not
        // tied to a short-lived Activity.
        AdRegistration.getInstance(configuration.id, context.applicationContext)
        AdRegistration.enableTesting(false)
        AdRegistration.enableLogging(false)
        AdRegistration.useGeoLocation(false)
        // Success is reported synchronously, right after the setup calls, without waiting for any
        // signal from the Amazon SDK.
        callback.onInitializationSucceeded()
    }

    //region Ad Loading Methods
    override fun loadBannerAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationCallback>
    ) {
        // The ad wrapper is built before the size check. When no size is present it is simply
        // dropped, and the failure goes to the callback directly.
        val ad = AmazonBannerAd(mediationAdConfiguration = configuration, loadCallback = callback)
        // Only the first configured size is bid on. A null list and an empty list both end in
        // failure 304.
        val bidderSize = configuration.adSize?.firstOrNull()
        if (bidderSize != null) {
            // The request is tagged with the OTHER network type, the same as every other request
            // in this adapter.
            val slot = DTBAdRequest(
                DTBAdNetworkInfo(DTBAdNetwork.OTHER)
            )
            slot.setSizes(DTBAdSize(bidderSize.width, bidderSize.height, bidderSize.id))
            // The bid result reaches the host through AmazonBannerAdCallback, which wraps the ad
            // created above.
            slot.loadAd(AmazonBannerAdCallback(ad))
        } else {
            AdFailureNotifier.notifyLoadFailure(
                304,
                "Ad sizes absent",
                callback
            )
        }
    }

    override fun loadInterstitialAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationCallback>
    ) {
        val ad = AmazonInterstitialAd(mediationAdConfiguration = configuration, loadCallback = callback)
        ad.requestAd()
    }

    override fun loadNativeAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>
    ) {
        // No request is made: native loads always fail at once with code 5.
        AdFailureNotifier.notifyLoadFailure(
            5,
            "Amazon sdk doesn't supports native ad",
            callback
        )
    }

    override fun loadUnifiedAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationUnifiedAd, MediationCallback>
    ) {
        // Follows the same path as loadBannerAd, but the response goes to the unified loader's
        // callback instead.
        val ad = AmazonUnifiedAdLoader(configuration = configuration, loadCallback = callback)
        val bidderSize = configuration.adSize?.firstOrNull()
        if (bidderSize != null) {
            val slot = DTBAdRequest(
                DTBAdNetworkInfo(DTBAdNetwork.OTHER)
            )
            slot.setSizes(DTBAdSize(bidderSize.width, bidderSize.height, bidderSize.id))
            slot.loadAd(AmazonUnifiedAdLoaderCallback(ad))
        } else {
            AdFailureNotifier.notifyLoadFailure(
                304,
                "Ad sizes absent",
                callback
            )
        }
    }

    override fun loadRewardedAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>
    ) {
        // Both size handling and the fallback on bid failure live in AmazonRewardedAd.requestAd.
        val ad = AmazonRewardedAd(configuration, callback)
        ad.requestAd()
    }

    //endregion

    override fun loadBannerVideoAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerVideoAd, MediationCallback>
    ) {
        // Defers to the Adapter interface's default implementation, as do the other format
        // overrides after it.
        super.loadBannerVideoAd(configuration, callback)
    }

    override fun loadCarouselBannerAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationCarouselBannerAd, MediationCallback>
    ) {
        super.loadCarouselBannerAd(configuration, callback)
    }

    override fun loadCarouselNativeAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationCarouselNativeAd, MediationCallback>
    ) {
        super.loadCarouselNativeAd(configuration, callback)
    }

    override fun loadRewardedInterstitialAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>
    ) {
        super.loadRewardedInterstitialAd(configuration, callback)
    }

    override fun loadNativeCustomFormatAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeCustomFormatAd, MediationCallback>
    ) {
        super.loadNativeCustomFormatAd(configuration, callback)
    }

    override fun loadAppOpenAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationAppOpenAd, MediationCallback>
    ) {
        super.loadAppOpenAd(configuration, callback)
    }

    override fun loadUnifiedAoiAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationAppOpenAd, MediationCallback>
    ) {
        super.loadUnifiedAoiAd(configuration, callback)
    }

    override fun loadVideoAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationVideoAd, MediationCallback>
    ) {
        super.loadVideoAd(configuration, callback)
    }

    override fun loadNativeRewardAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeRewardAd, MediationCallback>
    ) {
        super.loadNativeRewardAd(configuration, callback)
    }
}

/**
 * Walks the configured price points in order and returns the eCpm of the first entry whose
 * pattern, compiled as a regex, matches anywhere in the bid's price-point string. When several
 * patterns match, list order decides the result. A null list or no match gives 0.0.
 */
fun MediationAdConfiguration.calculateEcpm(response: DTBAdResponse): Double {
    pricePoints?.forEach {
        if (it.pricePoints.toRegex().find(SDKUtilities.getPricePoint(response)) != null) {
            return it.eCpm
        }
    }
    return 0.0
}

/**
 * This configuration with an Amazon bid's keys added to its ad targeting, so that the GAM request
 * carries them.
 */
internal fun MediationAdConfiguration.withAmazonKeys(params: Map<String, List<String>>): MediationAdConfiguration =
    copy(adTargeting = adTargeting.orEmpty() + params.filterValues { it.isNotEmpty() }.mapValues { it.value.first() })
