/*
 * Adapts a MediationNativeAdMapper to the MediationNativeAd contract for GAM native ads. Most
 * properties read through to the mapper on each access, so they show its current state. eCPM is
 * instead stored here, seeded from mapper.starRating at construction and later overwritten by
 * GAMLoadedNativeAd's paid-event handler. Setting mediationCallback hands the callback to the
 * mapper, and ttl returns the expiry passed in.
 */
package com.gartebex.sdk.mediation.gam

import android.view.View
import androidx.annotation.Keep
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.MediationNativeAdMapper
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.gartebex.DSPBranding

/**
 * Keep stops code shrinking from removing or renaming this class.
 */
@Keep
class GAMNativeAd(
    private val mapper: MediationNativeAdMapper,
    private val expiry: Long
) : MediationNativeAd() {

    /**
     * Read from the mapper only once, so later changes to mapper.starRating are not seen here.
     */
    override var eCPM: Double? = mapper.starRating
    override val dspBranding: DSPBranding? get() = mapper.dspBranding
    override val headLine: String? get() = mapper.headLine
    override val callToAction: String? get() = mapper.callToAction
    override val body: String? get() = mapper.body
    override val logo: String? get() = mapper.logo
    override val mediaView: View? get() = mapper.mediaView
    override val imageURL: String? get() = mapper.imageUrl
    override val landingUrl: String? get() = null
    /**
     * The mappers carry the configured eCPM in starRating and the ad's rating in price.
     */
    override val starRating: Double? get() = mapper.price
    override val advertiser: String? get() = mapper.advertiser
    override val aspectRatio: Float? get() = mapper.aspectRatio
    override val overrideImpressionHandling: Boolean get() = mapper.overrideImpressionHandling
    override val overrideClickHandling: Boolean get() = mapper.overrideClickHandling
    /**
     * The setter only forwards the value to the mapper; this class does not hold it.
     */
    override var mediationCallback: MediationCallback?
        get() = null
        set(value) = mapper.setMediationCallback(value)
    override val adType: AdType get() = AdType.NATIVE
    override val sdk: SDK get() = SDK.GAM
    /**
     * GAMLoadedNativeAd passes configuration.ttl as this expiry.
     */
    override val ttl: Long get() = expiry

    override fun trackViews(
        view: View,
        iconView: View?,
        viewMap: Map<String, View>?
    ) {
        // Base tracking runs first, then the mapper gets the view and view map; iconView is not
        // passed to the mapper.
        super.trackViews(view, iconView, viewMap)
        mapper.trackViews(view, viewMap)
    }

    override fun destroy() {
        mapper.prepare()
    }
}
