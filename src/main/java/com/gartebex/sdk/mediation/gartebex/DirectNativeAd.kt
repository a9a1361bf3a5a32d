/*
 * DirectNativeAd forwards every property and call to the wrapped native ad except sdk. adType and
 * ttl are copied once at construction. The other properties are getters read on each access, so
 * later changes in the wrapped ad show through. mediationCallback lives only on the wrapped ad, so
 * setting it through either object affects both. Viewability calls reach the wrapped ad only when
 * it is a ViewabilityTrackableAd; otherwise they do nothing.
 */
package com.gartebex.sdk.mediation.gartebex

import android.view.View
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.ViewabilityTrackableAd

/**
 * A direct native ad: the wrapped ad, reported as GARTEBEX_DIRECT; its viewability tracking is the
 * wrapped ad's.
 */
internal class DirectNativeAd(
    private val delegate: MediationNativeAd
) : MediationNativeAd(), ViewabilityTrackableAd {
    override val adType: AdType = delegate.adType
    /**
     * This is the only value not taken from the wrapped ad.
     */
    override val sdk: SDK = SDK.GARTEBEX_DIRECT
    override val ttl: Long = delegate.ttl
    override val headLine get() = delegate.headLine
    override val callToAction get() = delegate.callToAction
    override val body get() = delegate.body
    override val logo get() = delegate.logo
    override val mediaView get() = delegate.mediaView
    override val imageURL get() = delegate.imageURL
    override val starRating get() = delegate.starRating
    override val landingUrl get() = delegate.landingUrl
    override val advertiser get() = delegate.advertiser
    override val dspBranding get() = delegate.dspBranding
    override val overrideImpressionHandling get() = delegate.overrideImpressionHandling
    override val overrideClickHandling get() = delegate.overrideClickHandling
    override val aspectRatio get() = delegate.aspectRatio
    override val openUrlInApp get() = delegate.openUrlInApp
    override val eCPM: Double? get() = delegate.eCPM
    override val adUnit: String? get() = delegate.adUnit
    /**
     * There is no field of its own: both reads and writes go straight to the wrapped ad.
     */
    override var mediationCallback: MediationCallback?
        get() = delegate.mediationCallback
        set(value) { delegate.mediationCallback = value }

    /**
     * Views, impressions, clicks and destruction are handled entirely by the wrapped ad.
     */
    override fun trackViews(view: View, iconView: View?, viewMap: Map<String, View>?) = delegate.trackViews(view, iconView, viewMap)
    override fun recordImpression() = delegate.recordImpression()
    override fun recordClicks() = delegate.recordClicks()
    override fun destroy() = delegate.destroy()

    override fun startViewabilityTracking(view: View) {
        (delegate as? ViewabilityTrackableAd)?.startViewabilityTracking(view)
    }

    override fun stopViewabilityTracking(reason: String) {
        (delegate as? ViewabilityTrackableAd)?.stopViewabilityTracking(reason)
    }
}
