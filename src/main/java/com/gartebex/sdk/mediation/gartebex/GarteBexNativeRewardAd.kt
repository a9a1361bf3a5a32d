/*
 * Presents a native reward ad whose assets, price, landing URL, reward and handling overrides are
 * all read from the loader's mapper on each access. Clicks, impressions, view tracking and destroy
 * run the base behavior and then pass through to the mapper. Viewability tracking needs a config:
 * without one, starting it does nothing.
 */
package com.gartebex.sdk.mediation.gartebex

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationNativeRewardAd
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.ViewabilityTrackableAd

internal class GarteBexNativeRewardAd(
    private val mapper: GarteBexNativeAdLoader.GarteBexMapper,
    override val ttl:Long,
    override val adUnit: String?,
    private val viewabilityConfig: ViewabilityConfig?
) : MediationNativeRewardAd(), ViewabilityTrackableAd {

    private var viewabilityTracker: AdViewabilityTracker? = null
    private var viewabilityFinished = false

    override val headLine: String? get() = mapper.headLine

    override val dspBranding: DSPBranding? get() = mapper.dspBranding

    override val callToAction: String? get() = mapper.callToAction

    override val body: String? get() = mapper.body

    override val logo: String? get() = mapper.logo

    /**
     * Each read detaches the view from its current parent, so the caller can add it to a new
     * layout. Adding a view that still has a parent throws IllegalStateException.
     */
    override val mediaView: View?
        get() = mapper.mediaView?.also { (it.parent as? ViewGroup)?.removeView(it) }

    override val imageURL: String? get() = mapper.imageUrl

    override val starRating: Double? get() = mapper.starRating

    override val advertiser: String? get() = mapper.advertiser

    override val overrideImpressionHandling: Boolean get() = mapper.overrideImpressionHandling

    override val overrideClickHandling: Boolean get() = mapper.overrideClickHandling

    /**
     * The getter always returns null. The setter only passes the callback on to the mapper, so
     * reading it back never gives the value that was set.
     */
    override var mediationCallback: MediationCallback?
        get() = null
        set(value) { mapper.setMediationCallback(value) }

    override val adType get() = AdType.NATIVE_REWARD
    override val sdk get() = SDK.GARTEBEX
    override val eCPM get() = mapper.price

    override val landingUrl get() = mapper.landingUrl

    override val openUrlInApp get() = mapper.openUrlInApp

    override val hasReward get() = mapper.hasReward
    override val reward: JsonObject? get() = mapper.reward

    override fun trackViews(view: View, iconView: View?, viewMap: Map<String, View>?) {
        super.trackViews(view, iconView, viewMap)
        mapper.trackViews(view, viewMap)
    }

    /**
     * Viewability is stopped before the mapper is destroyed.
     */
    override fun destroy() {
        stopViewabilityTracking("destroyed_before_threshold")
        mapper.destroy()
    }

    override fun recordClicks() {
        super.recordClicks()
        mapper.recordClicks()
    }

    override fun recordImpression() {
        super.recordImpression()
        mapper.recordImpression()
    }

    override fun startViewabilityTracking(view: View) {
        // A null config makes this a no-op, so no tracker is ever created for this ad.
        val config = viewabilityConfig ?: return
        if (viewabilityTracker != null || viewabilityFinished) return
        val tracker = AdViewabilityTracker(view, config) {
            viewabilityFinished = true; viewabilityTracker = null
        }
        // Timing and the first visibility check happen only for a tracker that did not finish
        // while it was being built.
        if (!tracker.finished) {
            tracker.startTime = SystemClock.uptimeMillis()
            tracker.checkVisibility()
        }
        viewabilityTracker = tracker
    }

    override fun stopViewabilityTracking(reason: String) {
        viewabilityTracker?.finish(reason)
        viewabilityTracker = null
    }
}
