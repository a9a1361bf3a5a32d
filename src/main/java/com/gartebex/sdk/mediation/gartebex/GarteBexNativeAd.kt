package com.gartebex.sdk.mediation.gartebex

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.MediationNativeAdMapper
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.ViewabilityTrackableAd

@Keep
class GarteBexNativeAd(
    private val mapper: MediationNativeAdMapper,
    private val expiry: Long,
    private val adUnitId: String? = null,
    private val viewabilityConfig: ViewabilityConfig? = null
) : MediationNativeAd(), ViewabilityTrackableAd {
    private var viewabilityTracker: AdViewabilityTracker? = null
    private var hasLoggedViewability: Boolean = false

    /**
     * The getter always returns null. The callback is passed on to the mapper and not kept here.
     */
    override var mediationCallback: MediationCallback?
        get() = null
        set(value) {
            mapper.setMediationCallback(value)
        }

    override val adType: AdType
        get() = AdType.NATIVE
    override val sdk: SDK
        get() = SDK.GARTEBEX

    override fun getECPM(): Double? {
        return mapper.price
    }

    override val adUnit: String?
        get() = adUnitId
    override val ttl: Long
        get() = expiry
    override val landingUrl: String?
        get() = mapper.landingUrl

    override fun destroy() {
        // Stops any running tracker with this reason before the mapper is destroyed. Nothing
        // happens when no tracker is active.
        stopViewabilityTracking("destroyed_before_threshold")
        mapper.destroy()
    }

    /**
     * The base class handling runs before the mapper sends the click callback and click URLs.
     */
    override fun recordClicks() {
        super.recordClicks()
        mapper.recordClicks()
    }

    override fun recordImpression() {
        super.recordImpression()
        mapper.recordImpression()
    }

    override fun startViewabilityTracking(view: View) {
        val config = viewabilityConfig ?: return
        // Runs only one tracker at a time. Once the tracker's completion has fired, tracking never
        // starts again for this ad.
        if (viewabilityTracker != null || hasLoggedViewability) return
        // The completion marks viewability as logged and drops the tracker, so later start calls
        // return early.
        val tracker = AdViewabilityTracker(view, config) {
            hasLoggedViewability = true
            viewabilityTracker = null
        }
        // Only start a tracker that has not already finished
        if (!tracker.isFinished) {
            tracker.startTime = SystemClock.uptimeMillis()
            tracker.startTracking()
        }
        viewabilityTracker = tracker
    }

    override fun stopViewabilityTracking(reason: String) {
        viewabilityTracker?.finish(reason)
        viewabilityTracker = null
    }

    override fun trackViews(
        view: View,
        iconView: View?,
        viewMap: Map<String, View>?
    ) {
        super.trackViews(view, iconView, viewMap)
        mapper.trackViews(view, viewMap)
    }

    /**
     * An Android View can have only one parent. The media view is detached from its current
     * container so the caller can add it elsewhere. The same instance is returned either way.
     */
    private fun getView():View? {
        val view = mapper.mediaView
        val parent = view?.parent
        if (view != null && parent != null) {
            (parent as? ViewGroup)?.removeView(view)
            return view
        }
        return mapper.mediaView
    }

    override fun getMediaView(): View? {
        return getView()
    }

    override fun getStarRating(): Double? {
        return mapper.starRating
    }

    override fun getOpenUrlInApp(): Boolean {
        return mapper.openUrlInApp
    }

    override fun getHeadLine(): String? {
        return mapper.headline
    }

    override fun getBody(): String? {
        return mapper.body
    }

    override fun getLogo(): String? {
        return mapper.logo
    }

    override fun getDspBranding(): DSPBranding? {
        return mapper.dspBranding
    }

    override fun getCallToAction(): String? {
        return mapper.callToAction
    }

    override fun getImageURL(): String? {
        return mapper.imageUrl
    }

    override fun getAdvertiser(): String? {
        return mapper.advertiser
    }

    override val overrideImpressionHandling: Boolean
        get() = mapper.overrideImpressionHandling

    override val overrideClickHandling: Boolean
        get() = mapper.overrideClickHandling
}
