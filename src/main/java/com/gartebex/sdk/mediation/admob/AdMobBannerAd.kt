/*
 * Wraps an AdMob banner view so it works as a mediation banner. loadAd builds an AdManagerAdView
 * with this object as its listener and sends a request. The listener callbacks then report the
 * first load to the load callback and pass clicks, impressions and paid events to the mediation
 * callback that onSuccess returns. A BannerRefreshController shares the view and reloads it on a
 * timer once startAutoRefresh runs, and hasDeliveredSuccess stops those reloads from reporting
 * success or failure again. destroy stops the timer before destroying the view.
 */
package com.gartebex.sdk.mediation.admob

import android.view.View

import androidx.annotation.Keep

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.gartebex.sdk.mediation.toPrecisionType
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdLogger
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.BannerRefreshController
import com.gartebex.sdk.mediation.EventType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.RefreshableBannerAd
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue
import com.gartebex.sdk.mediation.resolveAdSizes
import com.gartebex.sdk.mediation.gam.buildAdRequest
import com.gartebex.sdk.mediation.util.logDebug

@Keep
internal class AdMobBannerAd(
    private val configuration: MediationAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationBannerAd, MediationCallback>
) : AdListener(), MediationBannerAd, RefreshableBannerAd {
    override val adType = AdType.BANNER
    override val sdk = SDK.ADMOB
    override val ttl: Long get() = configuration.ttl
    override val adUnit: String? get() = configuration.adUnitId
    override var eCPM: Double? = configuration.eCPM
    override var mediationCallback: MediationCallback? = null

    private var adView: AdManagerAdView? = null
    override val view: View? get() = adView
    /**
     * Set on the first successful load and never cleared, so it separates the first load from
     * refresh reloads.
     */
    private var hasDeliveredSuccess = false
    /**
     * The lambdas read adView each time they are called, so the controller sees the view that
     * loadAd creates later, and a refresh does nothing while adView is null.
     */
    private val refreshController = BannerRefreshController(
        refreshIntervalSeconds = configuration.bannerRefreshInterval,
        viewProvider = { adView },
        onRefresh = { adView?.loadAd(buildAdRequest(configuration, null)) }
    )

    fun loadAd() {
        // Sizes come from the configured adaptive width and height and are spread into setAdSizes
        // as varargs.
        val sizes = resolveAdSizes(
            configuration.adaptiveAdWidth,
            configuration.adaptiveAdHeight,
            configuration
        )

        adView = AdManagerAdView(configuration.context).apply {
            adUnitId = configuration.adUnitId
            setAdSizes(*sizes)
            adListener = this@AdMobBannerAd
        }
        // The non-null assertion holds because adView was assigned just above, and the first
        // request uses the same buildAdRequest call as later refreshes.
        adView!!.loadAd(buildAdRequest(configuration, null))
    }

    override fun onAdLoaded() {
        super.onAdLoaded()
        // Runs on every load, refreshes included, and replaces the listener each time. Each paid
        // event goes both to the mediation callback, with revenue passed through normalizeRevenue
        // for ADMOB, and to AdLogger as an AD_ECPM event.
        adView?.setOnPaidEventListener { adValue ->
            mediationCallback?.onPaidEvent(
                revenue = adValue.valueMicros.normalizeRevenue(SDK.ADMOB),
                adUnitId = configuration.adUnitId,
                network = "ADMOB",
                currency = adValue.currencyCode,
                precisionType = adValue.precisionType.toPrecisionType()
            )

            // The values are kept as strings so one map serves both the debug log and the AD_ECPM
            // extra parameters.
            val data = mapOf(
                "valueMicros" to adValue.valueMicros.toString(),
                "currencyCode" to adValue.currencyCode,
                "precision" to adValue.precisionType.toString()
            )
            logDebug(data.toString(), "ad impression for adunit ${configuration.adUnitId} where ecpm is")
            AdLogger.logEvent(
                reqId = configuration.reqId,
                eventType = EventType.AD_ECPM,
                adType = adType,
                placementId = configuration.placement.id,
                adUnitId = configuration.adUnitId,
                sdk = sdk,
                configuration = configuration,
                extraParams = data
            )
        }
        // Refreshes reload the same view; only the first load reports success.
        if (!hasDeliveredSuccess) {
            hasDeliveredSuccess = true
            // The returned callback receives all later click, impression and paid events; until
            // this line runs, the null-safe calls drop those events.
            mediationCallback = callback.onSuccess(this)
        }
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        // Only failures before the first success reach the load callback, so a failed refresh is
        // not reported.
        if (!hasDeliveredSuccess) callback.onFailure(AdError(loadAdError.code, loadAdError.message))
    }

    override fun onAdClicked() {
        super.onAdClicked()
        mediationCallback?.onAdClicked()
    }

    override fun onAdImpression() {
        super.onAdImpression()
        mediationCallback?.onAdImpression()
    }

    override fun destroy() {
        // Clearing active and removing the queued runnable first means no pending refresh fires
        // against the view that is destroyed next.
        refreshController.active = false
        refreshController.handler.removeCallbacks(refreshController.refreshRunnable)
        adView?.destroy()
    }

    override fun startAutoRefresh() {
        val interval = refreshController.refreshIntervalMillis
        // The active check keeps a second call from posting a second runnable, and an interval of
        // 0 or less leaves refresh off: with refreshIntervalMillis = 0, nothing is scheduled.
        if (interval > 0L && !refreshController.active) {
            refreshController.active = true
            refreshController.handler.postDelayed(refreshController.refreshRunnable, interval)
        }
    }
}
