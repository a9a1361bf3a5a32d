/*
 * Connects the mediation layer to Amazon's bidding SDK. Initialization registers the app id and
 * reports success at once. Each banner, interstitial and unified load builds the matching Amazon
 * direct ad object, sends a DTBAdRequest for one size under the ad unit's slot id, and hands the
 * ad to a bid callback that finishes the load. Native loads fail at once, and rewarded loads are
 * left to the rewarded ad object itself.
 */
package com.gartebex.sdk.mediation.amazon_direct

import android.content.Context

import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.sdk.mediation.Adapter
import com.gartebex.sdk.mediation.InitializationCompleteCallback
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationAdSize
import com.gartebex.sdk.mediation.MediationConfiguration
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationInterstitialAd
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.MediationRewardedAd
import com.gartebex.sdk.mediation.MediationUnifiedAd

class AmazonDirectAdapter : Adapter {

    override fun initializeSdk(
        context: Context,
        configuration: MediationConfiguration,
        callback: InitializationCompleteCallback,
    ) {
        // The application context is passed so Amazon's registration holds a context that lives as
        // long as the app, not the caller's.
        val amzApplicationContext = context.applicationContext
        AdRegistration.getInstance(configuration.id, amzApplicationContext)
        AdRegistration.enableTesting(false)
        AdRegistration.enableLogging(false)
        AdRegistration.useGeoLocation(false)
        // Success is reported right after these calls, without waiting for any signal from the
        // Amazon SDK.
        callback.onInitializationSucceeded()
    }

    override fun loadBannerAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd, MediationCallback>,
    ) {
        val bannerAd = AmazonDirectBannerAd(configuration, callback)
        // Only the first configured size is requested; a null or empty size list falls back to
        // 320x50.
        val adSize =
            configuration.adSize?.firstOrNull()
                ?: MediationAdSize(320, 50, configuration.adUnitId)
        val request = DTBAdRequest(DTBAdNetworkInfo(DTBAdNetwork.OTHER))
        // The slot id always comes from configuration.adUnitId, not from the size object.
        request.setSizes(DTBAdSize(adSize.width, adSize.height, configuration.adUnitId))
        // The same adSize goes to the callback so the view is laid out at the requested
        // dimensions.
        request.loadAd(AmazonDirectBannerAdCallback(bannerAd, adSize))
    }

    override fun loadInterstitialAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationCallback>,
    ) {
        val interstitialAd = AmazonDirectInterstitialAd(configuration, callback)
        // Interstitials carry no width or height; only the slot id identifies the request.
        val dTBInterstitialAdSize = DTBAdSize.DTBInterstitialAdSize(configuration.adUnitId)
        val dTBAdRequest = DTBAdRequest(DTBAdNetworkInfo(DTBAdNetwork.OTHER))
        dTBAdRequest.setSizes(dTBInterstitialAdSize)
        dTBAdRequest.loadAd(InterstitialBidCallback(interstitialAd))
    }

    override fun loadNativeAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>,
    ) {
        // Fails at once with code 5 and sends no request.
        AdFailureNotifier.notifyLoadFailure(
            5,
            "Amazon Direct sdk doesn't supports native ad",
            callback
        )
    }

    override fun loadUnifiedAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationUnifiedAd, MediationCallback>,
    ) {
        val unifiedAd = AmazonDirectUnifiedAd(configuration, callback)
        val adSize =
            configuration.adSize?.firstOrNull()
                ?: MediationAdSize(320, 50, configuration.adUnitId)
        val request = DTBAdRequest(DTBAdNetworkInfo(DTBAdNetwork.OTHER))
        request.setSizes(DTBAdSize(adSize.width, adSize.height, configuration.adUnitId))
        // Same flow as loadBannerAd, but UnifiedBidCallback completes the load for the unified ad.
        request.loadAd(UnifiedBidCallback(unifiedAd, adSize))
    }

    override fun loadRewardedAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>,
    ) {
        val rewardedAd = AmazonDirectRewardedAd(configuration, callback)
        rewardedAd.loadAd()
    }
}
