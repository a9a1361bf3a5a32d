/*
 * Presents a wrapped native reward ad as coming from SDK.GARTEBEX_DIRECT while sending all
 * content, tracking, reward and lifecycle calls to it. Only adType and ttl are read from the
 * delegate once, at construction. Every other forwarded property is a getter that reads the
 * delegate on each access, so later changes in the delegate show through. Viewability calls reach
 * the delegate only if it also implements ViewabilityTrackableAd; otherwise they do nothing.
 */
package com.gartebex.sdk.mediation.gartebex

import android.view.View
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationNativeRewardAd
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.ViewabilityTrackableAd

/**
 * Wraps another native reward ad so it reports SDK.GARTEBEX_DIRECT. Every other property and call
 * is passed straight through to the wrapped ad.
 */
internal class DirectNativeRewardAd(
    private val delegate: MediationNativeRewardAd
) : MediationNativeRewardAd(), ViewabilityTrackableAd {

    /**
     * adType and ttl are read once when the wrapper is built, unlike the getters below, so a
     * delegate that changes them later is not reflected here.
     */
    override val adType: AdType = delegate.adType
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
    override val eCPM: Double? get() = delegate.eCPM
    override val adUnit: String? get() = delegate.adUnit

    override val dspBranding: DSPBranding? get() = delegate.dspBranding
    override val overrideImpressionHandling: Boolean get() = delegate.overrideImpressionHandling
    override val overrideClickHandling: Boolean get() = delegate.overrideClickHandling
    override val aspectRatio get() = delegate.aspectRatio
    override val openUrlInApp get() = delegate.openUrlInApp

    /**
     * The wrapper stores no callback of its own; setting it here sets the delegate's, so both
     * objects always see the same callback.
     */
    override var mediationCallback
        get() = delegate.mediationCallback
        set(value) { delegate.mediationCallback = value }

    override fun recordClicks() = delegate.recordClicks()
    override fun recordImpression() = delegate.recordImpression()
    override fun trackViews(view: View, iconView: View?, viewMap: Map<String, View>?) {
        delegate.trackViews(view, iconView, viewMap)
    }

    override fun destroy() = delegate.destroy()

    // Delegate viewability tracking to the wrapped ad when it supports it
    override fun startViewabilityTracking(view: View) {
        (delegate as? ViewabilityTrackableAd)?.startViewabilityTracking(view)
    }

    /**
     * As with start, this does nothing when the delegate lacks viewability support.
     */
    override fun stopViewabilityTracking(reason: String) {
        (delegate as? ViewabilityTrackableAd)?.stopViewabilityTracking(reason)
    }

    /**
     * Reward data is read from the delegate on every access, so it stays current if the delegate
     * updates it.
     */
    override val hasReward: Boolean get() = delegate.hasReward
    override val reward get() = delegate.reward
}
