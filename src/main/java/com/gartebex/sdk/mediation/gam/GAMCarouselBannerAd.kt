/*
 * Wraps several loaded GAM banner ads as one carousel ad that reports the configuration's TTL and
 * ad unit, and passes the mediation callback and destroy on to every child banner.
 */
package com.gartebex.sdk.mediation.gam

import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationCarouselBannerAd
import com.gartebex.sdk.mediation.SDK

internal class GAMCarouselBannerAd(
    val configuration: MediationAdConfiguration,
    override val ads: List<MediationBannerAd>
) : MediationCarouselBannerAd {

    override var mediationCallback: MediationCallback? = null
        set(value) {
            field = value
            ads.forEach { it.mediationCallback = value }
        }
    override val adType: AdType
        get() = AdType.CAROUSEL_BANNER
    override val sdk: SDK
        get() = SDK.GAM
    override val ttl: Long = configuration.ttl
    /**
     * A missing child eCPM counts as 0.0, so [1.2, null] gives 1.2 and [null] gives 0.0; only an
     * empty list gives null.
     */
    override val eCPM: Double? = ads.maxOfOrNull { it.eCPM ?: 0.0 }
    override fun destroy() {
        ads.forEach { it.destroy() }
    }
    override val adUnit: String = configuration.adUnitId
}
