package com.gartebex.sdk.mediation

import android.view.View
import androidx.annotation.Keep
import com.gartebex.sdk.mediation.gartebex.DSPBranding

/**
 * Abstract class describes the native ad and provides the implementer a wrapper over the base [Ad]
 */
@Keep
abstract class MediationNativeAd : Ad {
    /**
     * ad headLine
     */
    abstract val headLine: String?

    /**
     * ad call to action
     */
    abstract val callToAction: String?

    /**
     * ad body
     */
    abstract val body: String?

    /**
     * ad logo URL
     */
    abstract val logo: String?

    /**
     * view showing the ad media
     */
    abstract val mediaView: View?

    /**
     * ad image URL
     */
    abstract val imageURL: String?

    abstract val starRating: Double?

    /**
     * for landing url
     */
    abstract val landingUrl: String?

    /**
     * for advertiser
     */
    abstract val advertiser: String?

    /**
     * for dsp branding
     */
    abstract val dspBranding: DSPBranding?

    /**
     * whether the impression handling is overridden
     */
    abstract val overrideImpressionHandling: Boolean

    /**
     * whether the click handling is overridden
     */
    abstract val overrideClickHandling: Boolean

    /**
     * Null unless a subclass overrides it.
     */
    open val aspectRatio: Float? = null

    /**
     * Provides the mediation callback to the ad adapter
     */
    abstract var mediationCallback: MediationCallback?

    open fun trackViews(
        view: View,
        iconView: View?,
        viewMap: Map<String, View>?
    ) {
    }

    /**
     * Defaults to false unless a subclass overrides it.
     */
    open val openUrlInApp: Boolean = false

    /**
     * Both default to no-ops, so impressions and clicks are recorded only by subclasses that
     * override them.
     */
    open fun recordImpression() {}
    open fun recordClicks() {}
    /**
     * These just call the Ad defaults, so behaviour is unchanged unless a subclass overrides them
     * again.
     */
    override val eCPM: Double? get() = super.eCPM
    override val adUnit: String? get() = super.adUnit
}
