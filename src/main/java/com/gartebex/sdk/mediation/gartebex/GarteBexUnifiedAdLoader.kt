/*
 * Loads one ad through AdLoader with AdType.UNIFIED and, depending on the type the response
 * carries, wraps it as a banner, a native ad or a custom-format native ad, then passes itself to
 * unifiedAdCallback.onSuccess. The MediationCallback returned there is stored in
 * mediationCallback, which the banner wrapper, the native mapper and the custom ad's setCallback
 * lambda can replace. Clicks, impressions and paid events from each form therefore reach the same
 * callback. Every tracking URL is fired through the one lazily created AdLoader. bannerAd,
 * nativeAd and nativeCustomFormatAd stay null until loadUnifiedAd's listener fills one of them.
 */
package com.gartebex.sdk.mediation.gartebex

import android.view.View
import androidx.annotation.Keep
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.MediationNativeAdMapper
import com.gartebex.sdk.mediation.MediationNativeCustomFormatAd
import com.gartebex.sdk.mediation.MediationUnifiedAd
import com.gartebex.sdk.mediation.PrecisionType
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue
import com.gartebex.sdk.mediation.gartebex.view.GarteBexMediaView
import com.gartebex.sdk.mediation.gartebex.view.MediaContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Serves as the MediationUnifiedAd given to the mediation layer and as the listener of the banner
 * view it creates, so banner events arrive in onAdClicked and onAdImpression below.
 */
@Keep
class GarteBexUnifiedAdLoader(
    val configuration: MediationAdConfiguration,
    val unifiedAdCallback: MediationAdLoadCallback<MediationUnifiedAd, MediationCallback>
) :
    MediationUnifiedAd, GarteBexBannerViewListener {
    /**
     * Null until a load succeeds, so events raised before then are not forwarded by the safe calls
     * that read it.
     */
    override var mediationCallback: MediationCallback? = null
    private var mediationBannerAd: MediationBannerAd? = null
    private var mediationNativeAd: MediationNativeAd? = null
    override val bannerAd: MediationBannerAd?
        get() = mediationBannerAd
    override val nativeAd: MediationNativeAd?
        get() = mediationNativeAd

    var mediationCustomNativeAd: MediationNativeCustomFormatAd? = null

    override val nativeCustomFormatAd: MediationNativeCustomFormatAd?
        get() = mediationCustomNativeAd

    override val adType: AdType
        get() = AdType.UNIFIED

    override val sdk: SDK
        get() = SDK.GARTEBEX

    /**
     * The same instance loads the ad and fires the tracking URLs for the banner, the mapper and
     * the custom native ad.
     */
    private val adLoader: AdLoader by lazy {AdLoader()}
    private var bannerView: GarteBexBannerAdView? = null
    /**
     * Filled only on the banner path; the native mapper reads ad.tracking directly instead.
     */
    private var clickTrackers: List<String>? = null
    private var impressionTrackers: List<String>? = null

    // Bid metadata for paid event tracking.
    private var adBidPrice: Double? = null
    private var adCurrency: String? = null

    /**
     * Falls back to 0.0 when no eCPM is stored; only GarteBexMapper's init writes adBidPrice, and a
     * later native load overwrites it.
     */
    private fun resolvedBidPrice(): Double = adBidPrice ?: 0.0

    override val ttl: Long
        get() = configuration.ttl

    /**
     * The result arrives only through the AdListener: success is reported with this loader,
     * failure goes through unifiedAdCallback.
     */
    fun loadUnifiedAd() {
        adLoader.loadAd(configuration, configuration.context,AdType.UNIFIED , object : AdListener {
            override fun onAdLoaded(ad: Ad) {
                // Branches on the type the response reports, not the requested UNIFIED type; any
                // other type is reported as a load failure with code 505.
                when (ad.adType) {
                    AdType.BANNER -> {
                        // The view's listener is this loader, so its click and impression events
                        // run onAdClicked and onAdImpression, which use the trackers captured
                        // next.
                        bannerView = GarteBexBannerAdView(configuration.context).apply {
                            listener = this@GarteBexUnifiedAdLoader
                        }
                        // Capture click + impression trackers for the banner path.
                        clickTrackers = ad.tracking?.click
                        impressionTrackers = ad.tracking?.impression

                        // Banner viewability gets an empty list of view tracking URLs, while both
                        // native paths pass buildViewTrackingUrls(ad).
                        bannerView?.viewabilityConfig = ViewabilityConfig.create(
                            configuration  = configuration,
                            adType         = AdType.BANNER,
                            adUnitId       = ad.resolveAdUnitId(configuration),
                            creativeType   = "html",
                            viewTrackingUrls = emptyList(),
                        )
                        bannerView?.let { v ->
                            val html = ad.html
                            // The BannerAd is assigned only when HTML is present; the success call
                            // below runs in both cases.
                            if (html != null) {
                                // When ad.size is null the banner is sized 320 by 50.
                                val w = ad.size?.width  ?: 320
                                val h = ad.size?.height ?: 50
                                v.bannerAd = BannerAd(html, w, h, ad.openUrlInApp)
                            }
                        }
                        // Wraps the same bannerView, so the view exposed to the mediation layer is
                        // the one that received its content above.
                        mediationBannerAd = UnifiedBannerAd(configuration, bannerView)
                        // Runs after mediationBannerAd is assigned, so bannerAd is already
                        // non-null when the mediation layer receives this loader.
                        mediationCallback =
                            unifiedAdCallback.onSuccess(this@GarteBexUnifiedAdLoader)
                    }

                    AdType.NATIVE -> {
                        // Building the mapper also sets adBidPrice and adCurrency on this loader,
                        // which the mapper's recordImpression later reads for the paid event.
                        mediationNativeAd = GarteBexNativeAd(
                            mapper = GarteBexMapper(ad, configuration),
                            expiry = configuration.ttl,
                            adUnitId = ad.resolveAdUnitId(configuration),
                            viewabilityConfig = ViewabilityConfig.create(
                                configuration  = configuration,
                                adType         = AdType.NATIVE,
                                adUnitId       = ad.resolveAdUnitId(configuration),
                                creativeType   = "native",
                                viewTrackingUrls = buildViewTrackingUrls(ad),
                            )
                        )
                        mediationCallback =
                            unifiedAdCallback.onSuccess(this@GarteBexUnifiedAdLoader)
                    }

                    AdType.NATIVE_CUSTOM -> {
                        val customNative = ad.customNative
                        // A response without custom_native is reported as failure code 3, and the
                        // return leaves onAdLoaded before any coroutine starts.
                        if (customNative == null) {
                            AdFailureNotifier.notifyLoadFailure(
                                3,
                                "Gartebex native response missing custom_native",
                                unifiedAdCallback
                            )
                            return
                        }
                        // A new IO scope keeps the image download off the calling thread; the ad
                        // object is then built and reported on Dispatchers.Main.
                        val scope = CoroutineScope(Dispatchers.IO)
                        scope.launch {
                        val assetNames = GarteBexNativeCustomAd.defaultAssetNames
                        val appContext = configuration.context
                        // A null or blank mainImage skips the download and leaves the bitmap null,
                        // which is passed to the custom ad as is.
                        val mainImageBitmap = ad.mainImage
                            ?.takeIf { it.isNotBlank() }
                            ?.let { url ->
                                withContext(Dispatchers.IO) {
                                    GarteBexNativeCustomAd.downloadImage(url, appContext)
                                }
                            }
                        withContext(Dispatchers.Main) {
                            // recordTracker ignores null URLs and sends the rest through adLoader;
                            // setCallback lets the custom ad replace this loader's
                            // mediationCallback.
                            mediationCustomNativeAd = GarteBexNativeCustomAd(
                                ad = ad,
                                configuration = configuration,
                                image = mainImageBitmap,
                                recordTracker = { url -> url?.let { adLoader.trackUrl(it) } },
                                viewTrackingUrls = buildViewTrackingUrls(ad),
                                setCallback = { callback ->
                                    mediationCallback = callback
                                }
                            )
                            // The callback returned by onSuccess is then copied into the custom
                            // ad, so after success both this loader and the custom ad hold the
                            // same callback.
                            mediationCallback =
                                unifiedAdCallback.onSuccess(this@GarteBexUnifiedAdLoader)
                            (mediationCustomNativeAd as GarteBexNativeCustomAd)
                                .mediationCallback = mediationCallback
                        }
                        }
                    }

                    else -> AdFailureNotifier.notifyLoadFailure(
                        505,
                        "Unsupported Ad type received",
                        unifiedAdCallback
                    )
                }
            }

            // Load errors from AdLoader reach the mediation layer unchanged.
            override fun onAdError(adError: AdError) {
                unifiedAdCallback.onFailure(adError)
            }
        })
    }

    /**
     * Called by the banner view created in loadUnifiedAd; each call notifies the callback and
     * fires every stored click URL.
     */
    override fun onAdClicked() {
        mediationCallback?.onAdClicked()
        clickTrackers?.forEach { url -> adLoader.trackUrl(url) }
    }

    /**
     * Unlike GarteBexMapper.recordImpression there is no once-only flag here, so each call fires
     * the impression URLs.
     */
    override fun onAdImpression() {
        mediationCallback?.onAdImpression()
        impressionTrackers?.forEach { url -> adLoader.trackUrl(url) }
    }

    override fun destroy() {
    }

    /**
     * The getter of mediationCallback returns null, and the setter stores into the outer loader,
     * so the loader keeps the one callback that banner events use.
     */
    internal inner class UnifiedBannerAd(
        private val configuration: MediationAdConfiguration,
        private val bannerView: GarteBexBannerAdView?,
    ) : MediationBannerAd {
        override val view: View?
            get() = bannerView

        override var mediationCallback: MediationCallback?
            get() = null
            set(value) {
                this@GarteBexUnifiedAdLoader.mediationCallback = value
            }

        override val adType: AdType
            get() = AdType.UNIFIED
        override val sdk: SDK
            get() = SDK.GARTEBEX
        override val ttl: Long
            get() = configuration.ttl

        override fun destroy() {
        }
    }

    /**
     * Copies the response into the native ad fields during construction and routes callback, click
     * and impression handling to the outer loader.
     */
    inner class GarteBexMapper(val ad: Ad, val configuration: MediationAdConfiguration) : MediationNativeAdMapper() {
        private var impressionRecorded = false

        /**
         * Writes the outer field, so the callback set on the native ad is the one recordClicks and
         * recordImpression use.
         */
        override fun setMediationCallback(callback: MediationCallback?) {
            this@GarteBexUnifiedAdLoader.mediationCallback = callback
        }

        init {
            setHeadLine(ad.title)
            setBody(ad.body)
            setCallToAction(ad.cta)
            setLogo(ad.logo)
            setDspBranding(ad.dspBranding)
            setMediaView(GarteBexMediaView(configuration.context).apply {
                mediaContent = MediaContent(
                    imageUrl = ad.mainImage
                )
            })
            setPrice(ad.ecpm)
            // Writes the outer loader's bid metadata, which the paid event in recordImpression reads.
            adBidPrice = ad.ecpm
            adCurrency = ad.cur
            setImageUrl(ad.mainImage)
            setLandingUrl(ad.destUrl)
            setOpenUrlInApp(ad.openUrlInApp)
            setOverrideClickHandling(false)
            disableOverrideImpressionHandling()
            hasReward = ad.hasReward
            reward = ad.reward
        }

        override fun prepare() {
        }

        override fun trackViews(containerView: View, clickableAssets: Map<String, View>?) {
        }

        /**
         * Has no once-only flag, so each call notifies the callback and fires every click URL from
         * ad.tracking.
         */
        override fun recordClicks() {
            this@GarteBexUnifiedAdLoader.mediationCallback?.onAdClicked()
            ad.tracking?.click?.forEach { url -> adLoader.trackUrl(url) }
        }

        override fun recordImpression() {
            // The flag makes the impression callback, its tracking URLs and the paid event happen
            // at most once per mapper, however often this is called.
            if (impressionRecorded) return
            impressionRecorded = true
            // Order is callback impression, tracking URLs, then the paid event; revenue is
            // resolvedBidPrice passed through normalizeRevenue, so a response with no eCPM passes
            // 0.0 in.
            this@GarteBexUnifiedAdLoader.mediationCallback?.onAdImpression()
            ad.tracking?.impression?.forEach { url -> adLoader.trackUrl(url) }

            // Fire paid event with bid metadata.
            this@GarteBexUnifiedAdLoader.mediationCallback?.onPaidEvent(
                revenue = normalizeRevenue(this@GarteBexUnifiedAdLoader.resolvedBidPrice(), SDK.GARTEBEX),
                adUnitId = ad.resolveAdUnitId(configuration),
                network = "GARTEBEX",
                currency = this@GarteBexUnifiedAdLoader.adCurrency.toString(),
                precisionType = PrecisionType.ESTIMATED,
            )
        }

    }
}
