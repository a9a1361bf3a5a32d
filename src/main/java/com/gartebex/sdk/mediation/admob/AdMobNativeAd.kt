/*
 * Presents a MediationNativeAdMapper as a mediation native ad. Each asset property is a getter
 * that reads the mapper on every access, and view tracking and destroy are passed on to it.
 */
package com.gartebex.sdk.mediation.admob

import android.view.View

import androidx.annotation.Keep

import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.MediationNativeAdMapper
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.gartebex.DSPBranding

@Keep
internal class AdMobNativeAd(
    private val mapper: MediationNativeAdMapper,
    private val expiry: Long
) : MediationNativeAd() {
    override val adType = AdType.NATIVE
    override val sdk = SDK.ADMOB
    /**
     * The ttl is the expiry given at construction, not a value from a configuration.
     */
    override val ttl: Long get() = expiry
    override var eCPM: Double? = mapper.starRating
    /**
     * Reads always return null, and assigning a value passes the callback on to the mapper.
     */
    override var mediationCallback: MediationCallback?
        get() = null
        set(value) = mapper.setMediationCallback(value)
    override val dspBranding: DSPBranding? get() = mapper.dspBranding
    override val advertiser get() = mapper.headLine
    override val aspectRatio: Float? get() = mapper.aspectRatio
    override val mediaView get() = mapper.mediaView
    override val starRating get() = mapper.price
    override val imageURL get() = mapper.landingUrl
    override val logo get() = mapper.imageUrl
    override val headLine get() = mapper.callToAction
    override val body get() = mapper.logo
    override val callToAction get() = mapper.body
    /**
     * Always null for this adapter, whatever the mapper holds.
     */
    override val landingUrl: String? get() = null
    override val overrideImpressionHandling: Boolean get() = mapper.overrideImpressionHandling
    override val overrideClickHandling: Boolean get() = mapper.overrideClickHandling

    /**
     * The base class receives the container, icon and asset views first; the mapper then gets only
     * the container and asset views, not the icon.
     */
    override fun trackViews(containerView: View, iconView: View?, assetViews: Map<String, View>?) {
        super.trackViews(containerView, iconView, assetViews)
        mapper.trackViews(containerView, assetViews)
    }

    override fun destroy() = mapper.destroy()
}
