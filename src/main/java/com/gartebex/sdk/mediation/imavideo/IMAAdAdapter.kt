/*
 * Adapts the IMA SDK to the mediation Adapter contract, serving only banner-video and video ads
 * and failing banner, interstitial, native and rewarded requests at once with code 5.
 * initializeSdk copies the content video URL, cache flag and remote mute setting into fields,
 * reconciles the mute setting with persisted preferences, and may start a background pre-cache of
 * the video. Until it runs, contentVideoUrl is null and mute defaults to true. loadBannerVideoAd
 * reads the stored mute value and passes it, with those fields and the preference store, to
 * IMABannerVideoAd, while loadVideoAd passes only the request to IMAVideoAd.
 */
package com.gartebex.sdk.mediation.imavideo

import android.content.Context
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.sdk.mediation.Adapter
import com.gartebex.sdk.mediation.InitializationCompleteCallback
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationConfiguration
import com.gartebex.sdk.mediation.PreferenceStoreImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationBannerVideoAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationInterstitialAd
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.MediationRewardedAd
import com.gartebex.sdk.mediation.MediationVideoAd

class IMAAdAdapter : Adapter {

    /**
     * SupervisorJob keeps one failed pre-cache from cancelling the scope, so later launches still
     * run; the work runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var contentVideoUrl: String? = null
    private var cacheVideo: Boolean = false
    /**
     * Stays muted until initializeSdk copies the remote value.
     */
    private var bannerVideoMute: Boolean = true
    private var preferenceStore: PreferenceStoreImpl? = null

    override fun initializeSdk(context: Context, configuration: MediationConfiguration, callback: InitializationCompleteCallback) {
        val imaSdkFactory = ImaSdkFactory.getInstance()
        imaSdkFactory.createImaSdkSettings()

        contentVideoUrl = configuration.contentVideoUrl
        cacheVideo = configuration.cacheVideo
        bannerVideoMute = configuration.bannerVideoMute

        // Store banner video mute preference; a changed remote value overrides the stored one
        val appContext = context.applicationContext
        val prefs = PreferenceStoreImpl(appContext)
        preferenceStore = prefs
        // The three keys record whether defaults were seeded, the mute value read at load time,
        // and the last remote value seen.
        val isInitialized = prefs.preferences.getBoolean("imaBannerVideoMuteInitialized", false)
        // On the first run both stored values are seeded from the remote setting.
        if (!isInitialized) {
            prefs.putBoolean("imaBannerVideoMute", bannerVideoMute)
            prefs.putBoolean("imaBannerVideoLastRemoteMute", bannerVideoMute)
            prefs.putBoolean("imaBannerVideoMuteInitialized", true)
        } else if (prefs.preferences.getBoolean("imaBannerVideoLastRemoteMute", false) != bannerVideoMute) {
            // Only a change in the remote value overwrites the stored mute. For example, with last
            // remote true and stored false, a remote true keeps false, but a remote false rewrites
            // both keys to false.
            prefs.putBoolean("imaBannerVideoMute", bannerVideoMute)
            prefs.putBoolean("imaBannerVideoLastRemoteMute", bannerVideoMute)
        }

        // Pre-cache video in background if enabled
        val videoUrl = contentVideoUrl
        // Success is reported below without waiting for this launch to finish.
        if (cacheVideo && !videoUrl.isNullOrEmpty()) {
            scope.launch {
                VideoContentCache.preCacheVideo(context.applicationContext, contentVideoUrl!!)
            }
        }

        callback.onInitializationSucceeded()
    }

    override fun loadBannerAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationBannerAd, MediationCallback>) {
        // The request fails at once through AdFailureNotifier with code 5, and the other
        // unsupported formats below do the same with their own message.
        AdFailureNotifier.notifyLoadFailure(5, "IMA sdk doesn't supports banner ad", callback)
    }

    override fun loadBannerVideoAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationBannerVideoAd, MediationCallback>) {
        // Builds a fresh store when initializeSdk has not run.
        val prefs = preferenceStore ?: PreferenceStoreImpl(configuration.context.applicationContext)
        val isInitialized = prefs.preferences.getBoolean("imaBannerVideoMuteInitialized", false)
        // Once the keys are seeded the stored value wins; otherwise the field is used, which is
        // true unless initializeSdk set it.
        val isMuted = if (isInitialized)
            prefs.preferences.getBoolean("imaBannerVideoMute", false)
        else
            bannerVideoMute
        IMABannerVideoAd(
            configuration,
            callback,
            contentVideoUrl,
            cacheVideo,
            isMuted,
            prefs
        ).loadAd()
    }

    override fun loadInterstitialAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationInterstitialAd, MediationCallback>) {
        AdFailureNotifier.notifyLoadFailure(5, "IMA sdk doesn't supports interstitial ad", callback)
    }

    override fun loadNativeAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>) {
        AdFailureNotifier.notifyLoadFailure(5, "IMA sdk doesn't supports native ad", callback)
    }

    override fun loadRewardedAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>) {
        AdFailureNotifier.notifyLoadFailure(5, "IMA sdk doesn't supports rewarded ad", callback)
    }

    override fun loadVideoAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationVideoAd, MediationCallback>) {
        // Video ads get only the request and callback, not the content URL, cache flag or mute
        // setting.
        IMAVideoAd(configuration, callback).loadAd()
    }
}
