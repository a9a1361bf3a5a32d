/*
 * Wraps a MediationNativeAdMapper as a GarteBex native ad. Nearly every property is read live from
 * the mapper. Click, impression and view tracking run the base class first, then the mapper. The
 * callback is write-only: setting it passes it straight to the mapper. Viewability tracking is
 * optional and depends on the config. It runs at most one tracker at a time, and stops for good
 * once a tracker reports completion through its callback.
 */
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
    /**
     * Holds the tracker that is currently running. Its completion callback clears it, and so do
     * stopViewabilityTracking and destroy.
     */
    private var viewabilityTracker: AdViewabilityTracker? = null
    /**
     * Once this is set by the tracker's completion callback, startViewabilityTracking will not
     * start any further tracker.
     */
    private var hasLoggedViewability: Boolean = false

    /**
     * Reading always returns null because only the mapper keeps the callback.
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

    /**
     * For GarteBexLoadedNativeMapper this is ad.ecpm, and it may be null.
     */
    override val eCPM: Double?
        get() = mapper.price

    override val adUnit: String?
        get() = adUnitId
    override val ttl: Long
        get() = expiry
    override val landingUrl: String?
        get() = mapper.landingUrl

    override fun destroy() {
        // The viewability tracker is finished before the mapper is torn down. If no tracker is
        // running, this call does nothing.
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
        // Without a ViewabilityConfig, tracking is never started.
        val config = viewabilityConfig ?: return
        // This stops a second tracker while one is running, and stops any restart after
        // viewability has already been logged.
        if (viewabilityTracker != null || hasLoggedViewability) return
        val tracker = AdViewabilityTracker(view, config) {
            hasLoggedViewability = true
            viewabilityTracker = null
        }
        // Only start a tracker that has not already finished
        if (!tracker.finished) {
            // The start time is recorded before the first visibility check so that elapsed time is
            // measured from this call.
            tracker.startTime = SystemClock.uptimeMillis()
            tracker.checkVisibility()
        }
        viewabilityTracker = tracker
    }

    override fun stopViewabilityTracking(reason: String) {
        // The tracker finishes with the given reason, and then the reference is dropped. A later
        // start can then create a new tracker, unless viewability was already logged.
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
     * If the media view is attached to a ViewGroup, it is removed first so the caller can add it
     * to a new parent, since an Android view can have only one parent. If the parent is not a
     * ViewGroup, the view is returned still attached.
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

    /**
     * Each read of this property may detach the view from its current parent.
     */
    override val mediaView: View?
        get() = getView()

    override val starRating: Double?
        get() = mapper.starRating

    override val openUrlInApp: Boolean
        get() = mapper.openUrlInApp

    override val headLine: String?
        get() = mapper.headLine

    override val body: String?
        get() = mapper.body

    override val logo: String?
        get() = mapper.logo

    override val dspBranding: DSPBranding?
        get() = mapper.dspBranding

    override val callToAction: String?
        get() = mapper.callToAction

    override val imageURL: String?
        get() = mapper.imageUrl

    override val advertiser: String?
        get() = mapper.advertiser

    override val overrideImpressionHandling: Boolean
        get() = mapper.overrideImpressionHandling

    override val overrideClickHandling: Boolean
        get() = mapper.overrideClickHandling
}
