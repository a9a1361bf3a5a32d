/*
 * Loads native, custom-format native and native reward ads through one shared AdLoader, then wraps
 * each loaded Ad in the matching mediation ad object and hands it to the caller's callback. Each
 * load method stores its callback and calls adLoader.loadAd with an AdType and an anonymous
 * AdListener. On success the listener builds the wrapper and keeps the MediationCallback that
 * onSuccess returns; on error it forwards the AdError to onFailure. The custom-format path
 * downloads the main image on an IO coroutine and builds the ad back on the main thread.
 * GarteBexMapper copies Ad fields into the mapper and reports clicks, and a single impression with
 * a paid event, through the shared mediationCallback.
 */
package com.gartebex.sdk.mediation.gartebex

import android.view.View
import androidx.annotation.Keep
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.MediationNativeAdMapper
import com.gartebex.sdk.mediation.MediationNativeCustomFormatAd
import com.gartebex.sdk.mediation.MediationNativeRewardAd
import com.gartebex.sdk.mediation.NativeAdLoader
import com.gartebex.sdk.mediation.PrecisionType
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.gartebex.view.GarteBexMediaView
import com.gartebex.sdk.mediation.gartebex.view.MediaContent
import com.gartebex.sdk.mediation.normalizeRevenue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Keep
class GarteBexNativeAdLoader : NativeAdLoader {

    /**
     * Created on first use, then shared by all three load paths and by every trackUrl call in the
     * mappers and the custom ad.
     */
    private val adLoader by lazy { AdLoader() }

    /**
     * Each load method sets its own field before the request starts, so a later load of the same
     * kind replaces the earlier callback.
     */
    private var callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>? = null
    private var nativeCustomCallback: MediationAdLoadCallback<MediationNativeCustomFormatAd, MediationCallback>? = null
    private var nativeRewardCallback: MediationAdLoadCallback<MediationNativeRewardAd, MediationCallback>? = null
    /**
     * One field for every ad this loader produces. It is set from onSuccess's return value,
     * through setMediationCallback or through the custom ad's setCallback, and read when clicks
     * and impressions are reported, so it holds whichever value was written last.
     */
    private var mediationCallback: MediationCallback? = null
    private var adBidPrice: Double? = null
    private var adCurrency: String? = null
    private fun resolvedBidPrice() = adBidPrice ?: 0.0
    /**
     * Null until a GarteBexMapper is constructed, then the currency of the most recently
     * constructed mapper's ad.
     */
    val cur get() = adCurrency
    override fun loadNativeAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>
    ) {
        this.callback = callback
        adLoader.loadAd(
            configuration = configuration,
            context = configuration.context,
            adType = AdType.NATIVE,
            object : AdListener {
                override fun onAdLoaded(ad: Ad) {
                    // The callback returned by onSuccess is stored so that the mapper can later
                    // report clicks, impressions and revenue through it.
                    mediationCallback =
                        callback.onSuccess(
                            GarteBexNativeAd(
                                GarteBexMapper(ad, configuration),
                                configuration.ttl,
                                ad.resolveAdUnitId(configuration),
                                ViewabilityConfig.create(
                                    configuration,
                                    AdType.NATIVE,
                                    ad.resolveAdUnitId(configuration),
                                    "native",
                                    buildViewTrackingUrls(ad)
                                )
                            )
                        )
                }

                override fun onAdError(adError: AdError) {
                    callback.onFailure(adError)
                }
            }
        )
    }

    fun loadNativeCustomAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeCustomFormatAd, MediationCallback>
    ) {
        nativeCustomCallback = callback
        adLoader.loadAd(
            configuration = configuration,
            context = configuration.context,
            adType = AdType.NATIVE_CUSTOM,
            object : AdListener {
                override fun onAdLoaded(ad: Ad) {
                    // A NATIVE_CUSTOM response without customNative becomes a load failure through
                    // AdFailureNotifier, and no ad object is built.
                    if (ad.customNative == null) {
                        AdFailureNotifier.notifyLoadFailure(
                            3,
                            "GarteBex native response missing custom_native",
                            callback
                        )
                        return
                    }

                    // The image download runs off the main thread; a failed or absent image leaves
                    // bitmap null and the ad is still built.
                    CoroutineScope(Dispatchers.IO).launch {
                        // Yields null when the ad has no main image
                        val bitmap =
                            ad.mainImage?.let {
                                GarteBexNativeCustomAd.downloadImage(it, configuration.context)
                            }

                        // Construction and onSuccess run on Main, so the caller receives the
                        // custom ad on the main thread.
                        withContext(Dispatchers.Main) {
                            val nativeAd = GarteBexNativeCustomAd(
                                ad = ad,
                                configuration = configuration,
                                image = bitmap,
                                recordTracker = { url -> url?.let { adLoader.trackUrl(it) } },
                                viewTrackingUrls = buildViewTrackingUrls(ad),
                                setCallback = { cb -> mediationCallback = cb }
                            )
                            mediationCallback = callback.onSuccess(nativeAd)
                            nativeAd.mediationCallback = mediationCallback
                            mediationCallback = nativeAd.mediationCallback
                        }
                    }
                }

                override fun onAdError(adError: AdError) {
                    callback.onFailure(adError)
                }
            }
        )
    }

    override fun loadNativeRewardAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeRewardAd, MediationCallback>
    ) {
        nativeRewardCallback = callback
        adLoader.loadAd(
            configuration = configuration,
            context = configuration.context,
            adType = AdType.NATIVE_REWARD,
            object : AdListener {
                override fun onAdLoaded(ad: Ad) {
                    // Same flow as loadNativeAd but with AdType.NATIVE_REWARD and a
                    // GarteBexNativeRewardAd wrapper; the viewability label stays "native".
                    mediationCallback =
                        callback.onSuccess(
                            GarteBexNativeRewardAd(
                                GarteBexMapper(ad, configuration),
                                configuration.ttl,
                                ad.resolveAdUnitId(configuration),
                                ViewabilityConfig.create(
                                    configuration,
                                    AdType.NATIVE_REWARD,
                                    ad.resolveAdUnitId(configuration),
                                    "native",
                                    buildViewTrackingUrls(ad)
                                )
                            )
                        )
                }

                override fun onAdError(adError: AdError) {
                    callback.onFailure(adError)
                }
            }
        )
    }

    /**
     * Inner so that it can write the loader's adBidPrice, adCurrency and mediationCallback and use
     * the shared adLoader.
     */
    inner class GarteBexMapper(
        private val ad: Ad,
        private val configuration: MediationAdConfiguration
    ) : MediationNativeAdMapper() {

        /**
         * Per mapper, so each ad reports its impression at most once, even when several mappers
         * share one loader.
         */
        private var impressionTracked = false

        init {
            headLine = ad.title
            body = ad.body
            callToAction = ad.cta
            logo = ad.logo
            dspBranding = ad.dspBranding
            mediaView = GarteBexMediaView(configuration.context).apply {
                mediaContent = MediaContent(ad.mainImage)
            }
            // Copied from ad.ecpm as is, so it is null when the response has no eCPM.
            price = ad.ecpm
            // Mapper construction also writes the loader-wide bid and currency (read through cur);
            // each mapper's paid event reports its own ad's values.
            adBidPrice = ad.ecpm
            adCurrency = ad.cur
            imageUrl = ad.mainImage
            landingUrl = ad.destUrl
            openUrlInApp = ad.openUrlInApp
            // Both flags stay false, so the mapper's own handling of clicks and impressions stays
            // active.
            overrideClickHandling = false
            overrideImpressionHandling = false
            hasReward = ad.hasReward
            reward = ad.reward
        }

        override fun prepare() {
        }

        override fun trackViews(view: View, map: Map<String, View>?) {
        }

        // Reports the click and fires the click trackers
        override fun recordClicks() {
            mediationCallback?.onAdClicked()
            // A null tracking block or click list fires nothing; otherwise each URL is sent in
            // list order.
            ad.tracking?.click?.forEach { adLoader.trackUrl(it) }
        }

        override fun setMediationCallback(callback: MediationCallback?) {
            mediationCallback = callback
        }

        // Reports the impression once, fires the impression trackers and the paid event
        override fun recordImpression() {
            // On the first call the flag is false, so reporting runs. A second call, for example
            // from a repeated view event, returns here and fires no trackers or paid event.
            if (impressionTracked) return
            impressionTracked = true
            mediationCallback?.onAdImpression()
            ad.tracking?.impression?.forEach { adLoader.trackUrl(it) }
            // A null ecpm becomes 0.0 before normalizeRevenue, and a null cur becomes the string
            // "null" through toString. The value is marked ESTIMATED.
            mediationCallback?.onPaidEvent(
                normalizeRevenue(ad.ecpm ?: 0.0, SDK.GARTEBEX),
                ad.resolveAdUnitId(configuration),
                "GARTEBEX",
                ad.cur.toString(),
                PrecisionType.ESTIMATED
            )
        }
    }
}
