/*
 * Presents several banner ads as one carousel ad. Setting the mediation callback passes it to
 * every child, destroy destroys every child, and the eCPM is the highest child value. Type,
 * network, TTL and ad unit come from the configuration or are fixed at construction.
 */
package com.gartebex.sdk.mediation.gartebex

import androidx.annotation.Keep
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationCarouselBannerAd
import com.gartebex.sdk.mediation.SDK

@Keep
internal class GarteBexCarouselBannerAd(
    private val configuration: MediationAdConfiguration,
    override val ads: List<MediationBannerAd>,
) : MediationCarouselBannerAd {

    /**
     * Each child gets the same callback, so all their events reach one place.
     */
    override var mediationCallback: MediationCallback? = null
        set(value) {
            field = value
            // Propagate the callback to each child ad.
            ads.forEach { it.mediationCallback = value }
        }

    override val adType: AdType = AdType.CAROUSEL_BANNER
    override val sdk: SDK = SDK.GARTEBEX
    override val ttl: Long = configuration.ttl

    // Highest eCPM among the child ads, a missing value counting as 0.
    override val eCPM: Double? = ads.maxOfOrNull { it.eCPM ?: 0.0 }

    override val adUnit: String? = configuration.adUnitId

    override fun destroy() {
        ads.forEach { it.destroy() }
    }
}
