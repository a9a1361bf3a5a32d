/*
 * Loads a Google Ad Manager banner, either straight into a new AdManagerAdView or by first
 * fetching an ad string server-to-server and loading that string into the view. The class is its
 * own AdListener, so every load, including each refresh of the same view, comes back through
 * onAdLoaded or onAdFailedToLoad. The load callback hears only about the first outcome. The
 * MediationCallback it returns then receives clicks, impressions and paid events. loadAd must run
 * first to create the view; until then, and after destroy, refreshAd loads nothing because adView
 * is null.
 */
package com.gartebex.sdk.mediation.gam

import android.util.Log
import android.view.View
import androidx.annotation.Keep
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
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
import com.gartebex.sdk.mediation.util.logDebug

@Keep
class GAMBannerAd(
    private val configuration: MediationAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationBannerAd, MediationCallback>,
) : AdListener(), MediationBannerAd, RefreshableBannerAd {

    /**
     * Set only by loadAdDirect and cleared by destroy; the refresh path and the public view both
     * read it, so both see null before the first load.
     */
    private var adView: AdManagerAdView? = null
    override var eCPM: Double? = configuration.eCPM
    override var adUnit: String? = null
    override var mediationCallback: MediationCallback? = null
    /**
     * Each refresh fires onAdLoaded again on the same view, so this flag keeps callback.onSuccess
     * to a single call. Once it is set, later load failures are no longer reported as failures.
     */
    private var hasDeliveredSuccess = false

    /** Schedules periodic refreshes of the banner. */
    private val refreshController = BannerRefreshController(
        refreshIntervalSeconds = configuration.bannerRefreshInterval,
        viewProvider = { adView },
        onRefresh = { refreshAd() },
    )

    /**
     * Builds a fresh view on every call. A null adRequest falls back to the default request from
     * buildAdRequest; the S2S path passes a request carrying the fetched ad string instead.
     */
    private fun loadAdDirect(sizes: Array<AdSize>, adRequest: AdManagerAdRequest? = null) {
        val view = AdManagerAdView(configuration.context).apply {
            adUnitId = configuration.adUnitId
            setAdSizes(*sizes)
            adListener = this@GAMBannerAd
        }
        adView = view
        view.loadAd(adRequest ?: buildAdRequest(configuration, null))
    }

    /**
     * A new GAMS2SHelper is made per call. Only a successful fetch creates a view, while a failed
     * fetch goes to the load callback with its message prefixed by "S2S: ".
     */
    private fun loadAdS2S(sizes: Array<AdSize>) {
        GAMS2SHelper().loadAd(
            configuration = configuration,
            adType = AdFormat.BANNER,
            sizes = sizes,
            onSuccess = { adResponse ->
                val request = AdManagerAdRequest.Builder()
                    .setAdString(adResponse)
                    .build()
                loadAdDirect(sizes, request)
            },
            onFailure = { errorCode, errorMsg ->
                callback.onFailure(AdError(errorCode, "S2S: $errorMsg"))
            },
        )
    }

    /**
     * Sizes are resolved once from the adaptive width and height, and the enableGamS2S flag alone
     * picks which loading path runs.
     */
    fun loadAd() {
        val sizes = resolveAdSizes(
            configuration.adaptiveAdWidth,
            configuration.adaptiveAdHeight,
            configuration,
        )
        if (configuration.enableGamS2S) loadAdS2S(sizes) else loadAdDirect(sizes)
    }

    /**
     * Reuses the existing view rather than creating one. An S2S fetch failure is only logged and
     * never reaches the load callback.
     */
    private fun refreshAd() {
        if (configuration.enableGamS2S) {
            val sizes = resolveAdSizes(
                configuration.adaptiveAdWidth,
                configuration.adaptiveAdHeight,
                configuration,
            )
            GAMS2SHelper().loadAd(
                configuration = configuration,
                adType = AdFormat.BANNER,
                sizes = sizes,
                onSuccess = { adResponse ->
                    adView?.loadAd(
                        AdManagerAdRequest.Builder().setAdString(adResponse).build()
                    )
                },
                onFailure = { _, errorMsg ->
                    logDebug(errorMsg, "GAM banner refresh failed")
                },
            )
        } else {
            adView?.loadAd(buildAdRequest(configuration, null))
        }
    }

    // -------------------------------------------------------------------------
    // MediationBannerAd contract
    // -------------------------------------------------------------------------

    override val view: View? get() = adView
    override val adType get() = AdType.BANNER
    override val sdk get() = SDK.GAM
    override val ttl get() = configuration.ttl

    /**
     * The paid-event listener is installed again after every load, including refreshes. It reads
     * mediationCallback when the event fires, not when the listener is installed.
     */
    override fun onAdLoaded() {
        super.onAdLoaded()
        adUnit = adView?.adUnitId
        adView?.setOnPaidEventListener { adValue ->
            val mediationCallback = mediationCallback
            if (mediationCallback != null) {
                val revenue = adValue.valueMicros.normalizeRevenue(SDK.GAM)
                mediationCallback.onPaidEvent(
                    revenue,
                    configuration.adUnitId,
                    "GAM",
                    adValue.currencyCode,
                    adValue.precisionType.toPrecisionType(),
                )
            }
            Log.d(
                "GAMBannerAd",
                "onAdImpression: ${adValue.currencyCode} ${
                    "%.6f".format(
                        adValue.valueMicros.normalizeRevenue(
                            SDK.GAM
                        )
                    )
                } ${adValue.precisionType}"
            )
            // The revenue event is logged even when no mediationCallback exists yet, with the raw
            // micros rather than the normalized value.
            AdLogger.logEvent(
                configuration.reqId,
                EventType.AD_ECPM,
                adType,
                configuration.placement.id,
                configuration.adUnitId,
                sdk,
                configuration,
                mapOf(
                    "valueMicros" to adValue.valueMicros.toString(),
                    "currencyCode" to adValue.currencyCode,
                    "precision" to adValue.precisionType.toString()
                ).also {
                    logDebug(
                        it.toString(),
                        "ad impression for adunit ${configuration.adUnitId} where ecpm is"
                    )
                }
            )
        }
        if (!hasDeliveredSuccess) {
            hasDeliveredSuccess = true
            // The value returned by onSuccess becomes the channel for all later clicks,
            // impressions and paid events.
            mediationCallback = callback.onSuccess(this)
        }
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        // After the first success, refresh failures are ignored here.
        if (!hasDeliveredSuccess) {
            callback.onFailure(AdError(loadAdError.code, loadAdError.message))
        }
    }

    override fun onAdClicked() {
        super.onAdClicked()
        // Before the first success mediationCallback is null, so a click at that point is not
        // forwarded.
        mediationCallback?.onAdClicked()
    }

    override fun onAdImpression() {
        super.onAdImpression()
        mediationCallback?.onAdImpression()
    }

    // -------------------------------------------------------------------------
    // RefreshableBannerAd — thin delegates to BannerRefreshController
    // -------------------------------------------------------------------------

    override fun startAutoRefresh() {
        val interval = refreshController.refreshIntervalMillis
        // An interval of zero or less disables refreshing, and the active flag stops a second call
        // from posting the runnable twice.
        if (interval > 0 && !refreshController.active) {
            refreshController.active = true
            refreshController.handler.postDelayed(refreshController.refreshRunnable, interval)
        }
    }

    override fun destroy() {
        // Scheduling is stopped before the view is destroyed, so a pending runnable cannot run
        // against a destroyed view.
        refreshController.active = false
        refreshController.handler.removeCallbacks(refreshController.refreshRunnable)
        adView?.destroy()
        // Cleared so that a server-to-server refresh answered after this loads nothing.
        adView = null
    }
}
