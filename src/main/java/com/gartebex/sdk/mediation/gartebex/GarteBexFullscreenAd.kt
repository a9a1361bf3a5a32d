/*
 * Shared base of the direct full-screen ads. load stores the fetched Ad and registers this object
 * in AdFullscreenAdRegistry under its random instanceId. show starts GarteBexFullscreenActivity
 * with that id, and the activity looks the ad up, then calls createAdView, attachActivityCallbacks
 * and onAdPresented. On destroy the activity detaches its callbacks and calls onAdDismissed, which
 * drops the registry entry. Video and end-card events from the view go to the attached activity
 * callbacks, and impression and click events go to the host's eventCallback and the ad's tracker
 * URLs.
 */
package com.gartebex.sdk.mediation.gartebex

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.PrecisionType
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue
import java.util.UUID

/**
 * What the direct interstitial and rewarded ads share: the load through [AdLoader], the registry
 * entry the full-screen screen finds them by, the view it shows, and the impression, click and
 * screen events.
 */
internal abstract class GarteBexFullscreenAd(
    protected val configuration: MediationAdConfiguration,
    private val requestType: AdType,
) : com.gartebex.sdk.mediation.Ad, AdFullscreenAd, GarteBexInterstitialViewListener {
    override val adType: AdType = requestType
    override val sdk: SDK = SDK.GARTEBEX
    override val ttl: Long = configuration.ttl
    /**
     * Null until a load succeeds, because it reads the loaded ad.
     */
    override val eCPM: Double? get() = ad?.ecpm
    override val adUnit: String? get() = ad?.resolveAdUnitId(configuration)
    protected val adLoader = AdLoader()
    protected var ad: Ad? = null
    /**
     * Key under which the activity finds this object in the registry; each instance gets its own.
     */
    override val instanceId: String = UUID.randomUUID().toString()
    /**
     * Normally holds the one open GarteBexFullscreenActivity. Events that arrive while it is empty
     * are dropped.
     */
    private val activityCallbacks = mutableListOf<FullscreenAdActivityCallbacks>()
    /**
     * Set once by onAdImpression. Subclasses read it on dismissal, for example to decide the
     * reward.
     */
    protected var impressionTracked = false

    /** The callback of the host's events for this ad. */
    protected abstract val eventCallback: MediationCallback?

    protected fun load(onLoaded: () -> Unit, onFailure: (AdError) -> Unit) {
        adLoader.loadAd(configuration, configuration.context, requestType, object : AdListener {
            override fun onAdLoaded(ad: Ad) {
                // The ad is stored before the registry entry and before onLoaded. A host that
                // shows the ad inside its success callback then already gets a view from
                // createAdView.
                this@GarteBexFullscreenAd.ad = ad
                AdFullscreenAdRegistry.ads[instanceId] = this@GarteBexFullscreenAd
                onLoaded()
            }

            override fun onAdError(error: AdError) = onFailure(error)
        })
    }

    /** Opens the full-screen screen for this ad. */
    protected fun show(context: Context) {
        val intent = Intent(context, GarteBexFullscreenActivity::class.java)
            .putExtra(GarteBexFullscreenActivity.EXTRA_INSTANCE_ID, instanceId)
        // Starting an activity from a non-Activity context needs a new task on Android, or
        // startActivity throws.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    override fun createAdView(context: Context): GarteBexInterstitialAdView? {
        // Before a load this returns null, and the activity then finishes without showing
        // anything.
        val ad = ad ?: return null
        return GarteBexInterstitialAdView(context).apply {
            this.ad = ad
            renderConfig = ad.adRenderConfig
            fallbackClickUrl = ad.destUrl
            setListener(this@GarteBexFullscreenAd)
            setViewabilityConfig(
                ViewabilityConfig.create(
                    configuration, requestType, ad.resolveAdUnitId(configuration),
                    ad.adRenderConfig?.type ?: "html", buildViewTrackingUrls(ad),
                )
            )
            renderAd(ad, ad.adRenderConfig, allowVideo = true)
        }
    }

    override fun onAdDismissed() {
        // After this the activity can no longer find the ad, so showing it a second time finishes
        // at once.
        AdFullscreenAdRegistry.ads.remove(instanceId)
    }

    override fun destroy() {
        AdFullscreenAdRegistry.ads.remove(instanceId)
    }

    /**
     * Mute defaults to false. A null closeAfterSeconds makes the activity show its close button at
     * once.
     */
    override fun resolvedUiConfig() = ResolvedUiConfig(ad?.adRenderConfig?.uiConfig?.muteOnStart ?: false, ad?.closeAfterSeconds)

    override fun orientationPreference() = AdOrientationPreference.ANY

    override fun rewardConfig(): RewardConfig? = null

    override fun attachActivityCallbacks(callbacks: FullscreenAdActivityCallbacks) {
        activityCallbacks += callbacks
    }

    override fun detachActivityCallbacks(callbacks: FullscreenAdActivityCallbacks) {
        activityCallbacks -= callbacks
    }

    override fun onAdImpression() {
        val ad = ad ?: return
        // Repeated impression calls return here, so the host callbacks, trackers and paid event
        // fire once per ad.
        if (impressionTracked) return
        impressionTracked = true
        eventCallback?.onAdImpression()
        ad.tracking?.impression?.forEach { adLoader.trackUrl(it) }
        // A missing eCPM is reported as revenue from 0.0, normalised for this SDK.
        eventCallback?.onPaidEvent(
            normalizeRevenue(ad.ecpm ?: 0.0, SDK.GARTEBEX),
            ad.resolveAdUnitId(configuration),
            SDK.GARTEBEX.name,
            ad.cur.toString(),
            PrecisionType.ESTIMATED,
        )
    }

    override fun onAdClicked() {
        eventCallback?.onAdClicked()
        ad?.tracking?.click?.forEach { adLoader.trackUrl(it) }
    }

    override fun onVideoStarted() = activityCallbacks.forEach { it.onVideoStarted() }

    override fun onVideoCompleted() = activityCallbacks.forEach { it.onVideoCompleted() }

    override fun onEndCardDisplayed(autoCloseSeconds: Int) = activityCallbacks.forEach { it.onEndCardDisplayed(autoCloseSeconds) }
}
