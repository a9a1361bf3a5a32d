/*
 * Holds the native ad assets an integrator fills in, as public mutable fields paired with plain
 * setter functions, for the mediation layer to read back. Subclasses must supply
 * setMediationCallback. They may override prepare, recordClicks, recordImpression, trackViews and
 * destroy, which do nothing here. Fields start as null or false, so an asset that is never set
 * reads as absent.
 */
package com.gartebex.sdk.mediation

import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonObject
import com.gartebex.sdk.mediation.gartebex.DSPBranding

/**
 * Mediation native ad mapper class holds the native ad data given by the integrator
 */
abstract class MediationNativeAdMapper() {
    /**
     * JvmField stops Kotlin from generating accessors, which is why the explicit setX functions
     * below do not clash with property setters.
     */
    @JvmField
    var headLine: String? = null
    @JvmField
    var callToAction: String? = null
    @JvmField
    var body: String? = null
    @JvmField
    var logo: String? = null
    @JvmField
    var imageUrl: String? = null
    @JvmField
    var mediaView: View? = null
    @JvmField
    var landingUrl: String? = null
    @JvmField
    var advertiser: String? = null
    @JvmField
    var dspBranding: DSPBranding? = null
    @JvmField
    var starRating: Double? = null
    /**
     * This class has no setter that turns this flag on; only a direct field write can set it true,
     * and disableOverrideImpressionHandling resets it to false.
     */
    @JvmField
    var overrideImpressionHandling = false

    /**
     * Whether the click handling is overridden. The default value is false.
     */
    @JvmField
    var overrideClickHandling = false

    /**
     * Define the price of the Ad
     */
    @JvmField
    var price: Double? = null

    @JvmField
    var aspectRatio: Float? = null

    @JvmField
    var openUrlInApp = false
    @JvmField
    var hasVideo: Boolean = false

    /**
     * Extras and reward are free-form JSON that this class stores without reading or checking.
     */
    @JvmField
    var extras: JsonObject? = null

    /**
     * Whether the ad grants [reward] (native reward ads).
     */
    @JvmField
    var hasReward: Boolean = false
    @JvmField
    var reward: JsonObject? = null

    fun setHeadLine(headLine: String?) {
        this.headLine = headLine
    }

    fun setCallToAction(callToAction: String?) {
        this.callToAction = callToAction
    }

    fun setBody(body: String?) {
        this.body = body
    }

    fun setLogo(logo: String?) {
        this.logo = logo
    }

    fun setImageUrl(imageUrl: String?) {
        this.imageUrl = imageUrl
    }

    fun setLandingUrl(landingUrl: String?) {
        this.landingUrl = landingUrl
    }

    fun setAdvertiser(advertiser: String?) {
        this.advertiser = advertiser
    }

    fun setDspBranding(dspBranding: DSPBranding?) {
        this.dspBranding = dspBranding
    }

    fun getStarRating(): Double? {
        return starRating
    }

    fun setStarRating(starRating: Double?) {
        this.starRating = starRating
    }

    fun setOverrideClickHandling(overrideClickHandling: Boolean) {
        this.overrideClickHandling = overrideClickHandling
    }

    fun setPrice(price: Double?) {
        this.price = price
    }

    fun setAspectRatio(aspectRatio: Float?) {
        this.aspectRatio = aspectRatio
    }

    fun setOpenUrlInApp(openUrlInApp: Boolean) {
        this.openUrlInApp = openUrlInApp
    }

    fun setHasVideo(hasVideo: Boolean) {
        this.hasVideo = hasVideo
    }

    fun setExtras(extras: JsonObject?) {
        this.extras = extras
    }

    /**
     * Prepares the mapped ad
     */
    open fun prepare() {}

    open fun recordClicks() {}
    open fun recordImpression() {}

    /**
     * The base class has no field for the callback, so each subclass decides where to keep it.
     */
    abstract fun setMediationCallback(mediationCallback: MediationCallback?)

    /**
     * The parameter is narrowed to ViewGroup although the field is a View, so a plain View can
     * only be stored by assigning the field directly.
     */
    fun setMediaView(mediaView: ViewGroup?): Unit {
        this.mediaView = mediaView
    }

    fun disableOverrideImpressionHandling(): Unit {
        overrideImpressionHandling = false
    }


    /**
     * Does nothing unless overridden, so views passed here are not tracked by the base mapper.
     */
    open fun trackViews(view: View, assetClickMap: Map<String, View>?) {}

    /**
     * Releases the mapped ad; a no-op unless a subclass overrides it.
     */
    open fun destroy() {}
}
