/*
 * Loads one banner through AdLoader, wraps the returned HTML in a GarteBexBannerAdView, and
 * reports the result to the mediation load callback. loadAd must run first. On success it caches
 * the tracking URLs, bid price, currency and ad unit, then gives the view its viewability config
 * and BannerAd. Only then does it call onSuccess, whose returned MediationCallback receives later
 * events. The view calls back here as its listener for clicks and impressions. An impression and
 * its paid event are reported once per instance, and destroy tears the view and WebView down.
 */
package com.gartebex.sdk.mediation.gartebex

import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.PrecisionType
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue

@Keep
internal class GarteBexBannerAd(
    private val configuration: MediationAdConfiguration,
    private val callback:
        MediationAdLoadCallback<MediationBannerAd, MediationCallback>,
) : MediationBannerAd, GarteBexBannerViewListener {

    /**
     * Holds the value returned by callback.onSuccess and stays null until a load succeeds. Click
     * and impression trackers still fire while it is null.
     */
    override var mediationCallback: MediationCallback? = null

    /**
     * Created on first use, either by loadAd or by trackUrl when a click or impression is
     * reported.
     */
    private val adLoader: AdLoader by
        lazy { AdLoader() }

    private var bannerView: GarteBexBannerAdView? = null


    /**
     * Click URLs from the loaded ad's tracking block. Each click pings all of them again, with no
     * de-duplication.
     */
    private var clickTrackers: List<String>? = null

    private var impressionTrackers: List<String>? = null

    /**
     * The view reports an impression on every window attach, so this flag keeps the callback, the
     * trackers and the paid event to one per instance.
     */
    private var hasRecordedImpression: Boolean = false

    /**
     * These three stay null until onAdLoaded fills them.
     */
    private var adBidPrice: Double? = null
    private var adCurrency: String? = null
    private var loadedAdUnitId: String? = null

    override val eCPM: Double? get() = adBidPrice
    override val adUnit: String? get() = loadedAdUnitId ?: configuration.adUnitId
    val cur: String? get() = adCurrency
    /**
     * A missing bid counts as 0.0 in the paid-event revenue.
     */
    private fun resolvedBidPrice() = adBidPrice ?: 0.0

    /**
     * Each read detaches the view from any current parent, so the host can add it to a new
     * container without Android rejecting a child that already has a parent.
     */
    override val view: View? get() = resolveBannerView()

    override val adType: AdType get() = AdType.BANNER
    override val sdk: SDK get() = SDK.GARTEBEX

    override val ttl: Long get() = configuration.ttl

    /**
     * Finishes the tracker first so it records why it stopped. It detaches the WebView before
     * destroying it and clears listener and bannerAd so no later callbacks reach this object.
     * Assigning null to bannerAd hits the setter's early return, so no new WebView is built. A
     * second call does nothing because bannerView is already null.
     */
    override fun destroy() {
        bannerView?.let { view ->
            view.viewabilityTracker?.finish("destroyed_before_threshold")
            view.viewabilityTracker = null
            view.webView?.let { webView ->
                (webView.parent as? ViewGroup)?.removeView(webView)
            }
            view.webView?.destroy()
            view.webView = null
            view.removeAllViews()
            view.listener = null
            view.bannerAd = null
        }
        bannerView = null
    }

    fun loadAd() {
        adLoader.loadAd(
            configuration,
            configuration.context,
            AdType.BANNER,
            object : AdListener {

                override fun onAdLoaded(ad: Ad) {
                    bannerView = GarteBexBannerAdView(configuration.context).apply {
                        listener = this@GarteBexBannerAd
                    }
                    clickTrackers = ad.tracking?.click
                    impressionTrackers = ad.tracking?.impression
                    // Cache auction fields from the loaded ad
                    adBidPrice = ad.ecpm
                    loadedAdUnitId = ad.resolveAdUnitId(configuration)
                    adCurrency = ad.cur
                    // Assign viewability config before the banner is added to the
                    // window so the first visibility check has the creative details.
                    bannerView?.let { bv ->
                        bv.viewabilityConfig =
                            ViewabilityConfig.create(
                                configuration,
                                AdType.BANNER,
                                adUnitId = loadedAdUnitId ?: configuration.adUnitId,
                                creativeType = "html",
                                viewTrackingUrls = emptyList(),
                            )
                    }

                    // The BannerAd, and with it the WebView, is set only when the ad has HTML.
                    // Without it, attaching the view shows nothing but still reports an
                    // impression, and onSuccess below is still called.
                    val html = ad.html
                    val bv = bannerView
                    if (html != null && bv != null) {
                        bv.bannerAd =
                            BannerAd(
                                htmlContent = html,
                                width = ad.size?.width ?: 320,
                                height = ad.size?.height ?: 50,
                                openUrlInApp = ad.openUrlInApp,
                            )
                    }

                    mediationCallback = callback.onSuccess(this@GarteBexBannerAd)
                }

                override fun onAdError(adError: AdError) {
                    // On failure bannerView stays null, so view returns null.
                    callback.onFailure(adError)
                }
            },
        )
    }

    override fun onAdClicked() {
        mediationCallback?.onAdClicked()
        clickTrackers?.forEach { adLoader.trackUrl(it) }
    }

    /**
     * Order: the flag is set first, then the mediation impression, the impression URLs, and
     * finally the paid event.
     */
    override fun onAdImpression() {
        if (hasRecordedImpression) return
        hasRecordedImpression = true
        mediationCallback?.onAdImpression()
        impressionTrackers?.forEach { adLoader.trackUrl(it) }
        // Revenue comes from the cached bid price through normalizeRevenue, with 0.0 used when
        // there is no bid.
        mediationCallback?.onPaidEvent(
            revenue = normalizeRevenue(resolvedBidPrice(), SDK.GARTEBEX),
            precisionType = PrecisionType.ESTIMATED,
            adUnitId = loadedAdUnitId ?: configuration.adUnitId,
            network = "GARTEBEX",
            currency = adCurrency.toString(),
        )
    }

    /**
     * If the view is already inside a ViewGroup it is removed from it before being returned, and
     * the return value is null before a successful load.
     */
    fun resolveBannerView(): GarteBexBannerAdView? {
        val current = bannerView
        if (current != null && current.parent != null) {
            (current.parent as? ViewGroup)?.removeView(current)
        }
        return current
    }
}
