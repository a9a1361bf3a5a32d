/*
 * Bridges one AdLoader request for CAROUSEL_BANNER to a carousel load callback. The listener
 * either packs the served ads into a single GarteBexCarouselBannerAd or passes the error on.
 */
package com.gartebex.sdk.mediation.gartebex

import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationCarouselBannerAd

/**
 * Loads every ad the server serves for a carousel banner slot, one banner each.
 */
internal class GarteBexCarouselBannerAdLoader {
    /**
     * One AdLoader per loader instance, shared with every banner built from its results.
     */
    private val adLoader = AdLoader()

    fun loadCarouselBannerAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationCarouselBannerAd, MediationCallback>,
    ) {
        adLoader.loadAds(configuration, configuration.context, AdType.CAROUSEL_BANNER, object : AdsListener {
            override fun onAdsLoaded(ads: List<Ad>) {
                // An empty ads list gives a carousel with no banners, not a failure.
                val carousel = GarteBexCarouselBannerAd(configuration, ads.map { GarteBexLoadedBannerAd(configuration, it, adLoader) })
                // The callback returned by onSuccess is attached only after the carousel has been
                // handed over, so it is still null while onSuccess runs.
                carousel.mediationCallback = callback.onSuccess(carousel)
            }

            override fun onAdsFailed(error: AdError) = callback.onFailure(error)
        })
    }
}
