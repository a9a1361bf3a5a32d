/*
 * Wraps a loaded ad as a mediation banner: it builds a GarteBexBannerAdView from the ad's HTML and
 * size and serves as that view's listener. Clicks and impressions go both to the mediation
 * callback and to each of the ad's tracking URLs through adLoader. The first impression also
 * reports a paid event, and destroy tears down the view's tracker and WebView.
 */
package com.gartebex.sdk.mediation.gartebex

import android.view.View
import android.view.ViewGroup
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.PrecisionType
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue

internal class GarteBexLoadedBannerAd(
    private val configuration: MediationAdConfiguration,
    private val ad: Ad,
    private val adLoader: AdLoader,
) : MediationBannerAd, GarteBexBannerViewListener {

    override val adType: AdType = AdType.BANNER
    override val sdk: SDK = SDK.GARTEBEX
    override val ttl: Long = configuration.ttl
    /**
     * While this is null, clicks and impressions still hit the tracking URLs but raise no
     * mediation events.
     */
    override var mediationCallback: MediationCallback? = null

    /**
     * Keeps the impression, its tracking URLs and the paid event to one firing, however often the
     * view reports.
     */
    private var impressionTracked = false
    private val bannerAdView: GarteBexBannerAdView
    override val view: View
    private val ecpm = ad.ecpm
    override val eCPM: Double? get() = ecpm
    override val adUnit: String = ad.resolveAdUnitId(configuration)

    init {
        val adView = GarteBexBannerAdView(configuration.context).also { v ->
            v.listener = this
            v.bannerAd = BannerAd(
                htmlContent = ad.html.orEmpty(),
                width = ad.size?.width ?: 320,
                height = ad.size?.height ?: 50,
                openUrlInApp = ad.openUrlInApp
            )
        }
        bannerAdView = adView
        view = adView
    }

    override fun onAdClicked() {
        mediationCallback?.onAdClicked()
        ad.tracking?.click?.forEach { adLoader.trackUrl(it) }
    }

    override fun onAdImpression() {
        if (impressionTracked) return
        impressionTracked = true
        mediationCallback?.onAdImpression()
        ad.tracking?.impression?.forEach { adLoader.trackUrl(it) }
        mediationCallback?.onPaidEvent(
            revenue = normalizeRevenue(ad.ecpm ?: 0.0, SDK.GARTEBEX),
            currency = ad.cur.toString(),
            precisionType = PrecisionType.ESTIMATED,
            network = "GARTEBEX",
            adUnitId = ad.resolveAdUnitId(configuration)
        )
    }

    override fun destroy() {
        // The tracker is finished first, then the WebView is detached and destroyed, and the
        // references are cleared so the view no longer calls back into this object.
        bannerAdView.viewabilityTracker?.finish("destroyed_before_threshold")
        bannerAdView.viewabilityTracker = null
        bannerAdView.webView?.let { browser ->
            (browser.parent as? ViewGroup)?.removeView(browser)
        }
        bannerAdView.webView?.destroy()
        bannerAdView.webView = null
        bannerAdView.removeAllViews()
        bannerAdView.listener = null
        bannerAdView.bannerAd = null
    }
}
