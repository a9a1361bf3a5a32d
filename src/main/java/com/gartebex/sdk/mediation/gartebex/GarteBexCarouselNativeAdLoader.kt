/*
 * Follows the same request path as the banner carousel, but for CAROUSEL_NATIVE. Each served Ad
 * becomes a GarteBexNativeAd built from a mapper, the configuration's ttl and its resolved ad unit
 * id, and the list goes into one GarteBexCarouselNativeAd. That carousel passes its callback to
 * every item, so setting it once after onSuccess wires all the natives.
 */
package com.gartebex.sdk.mediation.gartebex

import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationCarouselNativeAd
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.SDK

/**
 * Loads every ad the server serves for a carousel native slot, one native ad each.
 */
internal class GarteBexCarouselNativeAdLoader {
    private val adLoader = AdLoader()

    fun loadCarouselNativeAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationCarouselNativeAd, MediationCallback>,
    ) {
        adLoader.loadAds(configuration, configuration.context, AdType.CAROUSEL_NATIVE, object : AdsListener {
            override fun onAdsLoaded(ads: List<Ad>) {
                val natives = ads.map {
                    // Each native gets the server's ad unit for its own ad, falling back to the
                    // requested one.
                    GarteBexNativeAd(GarteBexLoadedNativeMapper(configuration, it, adLoader), configuration.ttl, it.resolveAdUnitId(configuration))
                }
                val carousel = GarteBexCarouselNativeAd(configuration, natives)
                carousel.mediationCallback = callback.onSuccess(carousel)
            }

            override fun onAdsFailed(error: AdError) = callback.onFailure(error)
        })
    }
}

/**
 * Several direct native ads shown as one carousel; its callback reaches each of them.
 */
internal class GarteBexCarouselNativeAd(
    private val configuration: MediationAdConfiguration,
    override val ads: List<MediationNativeAd>,
) : MediationCarouselNativeAd {
    /**
     * Every item's own callback is overwritten, including with null.
     */
    override var mediationCallback: MediationCallback? = null
        set(value) {
            field = value
            ads.forEach { it.mediationCallback = value }
        }
    override val adType: AdType = AdType.CAROUSEL_NATIVE
    override val sdk: SDK = SDK.GARTEBEX
    override val ttl: Long = configuration.ttl
    /**
     * The highest item eCPM wins, and an item without one counts as 0.0. Items 1.2, null, 0.8 give
     * 1.2; all null give 0.0; no items at all give null.
     */
    override val eCPM: Double? = ads.maxOfOrNull { it.eCPM ?: 0.0 }
    /**
     * This is the requested ad unit, not the per-item resolved ones.
     */
    override val adUnit: String? = configuration.adUnitId

    /**
     * The carousel holds nothing else, so destroying every item is all it does.
     */
    override fun destroy() = ads.forEach { it.destroy() }
}
