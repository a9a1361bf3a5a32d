/*
 * Presents the data held by a MetaNativeAdLoader.MetaMapper as a mediation native ad. Each
 * property reads the mapper when it is accessed, so the values follow the mapper's current state.
 * View tracking, the mediation callback and destroy are all handed to the mapper. Only ttl is
 * stored in this object.
 */
package com.gartebex.sdk.mediation.meta

import android.view.View
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.gartebex.DSPBranding

internal class MetaNativeAd(
    private val mapper: MetaNativeAdLoader.MetaMapper,
    override val ttl: Long,
) : MediationNativeAd() {

    override val dspBranding: DSPBranding?
        get() = mapper.dspBranding
    override val headLine: String?
        get() = mapper.callToAction
    override val callToAction: String?
        get() = mapper.body
    override val body: String?
        get() = mapper.logo
    override val logo: String?
        get() = mapper.imageUrl
    override val mediaView: View?
        get() = mapper.mediaView
    override val imageURL: String?
        get() = mapper.landingUrl
    override val starRating: Double?
        get() = mapper.price
    override val advertiser: String?
        get() = mapper.headLine

    /**
     * The base class registers the views first, and then the mapper attaches its own tracking with
     * the same view and map.
     */
    override fun trackViews(
        view: View,
        iconView: View?,
        viewMap: Map<String, View>?,
    ) {
        super.trackViews(view, iconView, viewMap)
        mapper.trackViews(view, viewMap)
    }

    override val overrideImpressionHandling: Boolean
        get() = mapper.overrideImpressionHandling
    override val overrideClickHandling: Boolean
        get() = mapper.overrideClickHandling
    /**
     * Reads always return null. An assignment is only forwarded to the mapper.
     */
    override var mediationCallback: MediationCallback?
        get() = null
        set(value) {
            mapper.setMediationCallback(value)
        }
    override val adType: AdType
        get() = AdType.NATIVE
    override val sdk: SDK
        get() = SDK.META
    override val landingUrl: String?
        get() = null

    /**
     * Destroying this ad only calls the mapper's prepare.
     */
    override fun destroy() {
        mapper.prepare()
    }
}
