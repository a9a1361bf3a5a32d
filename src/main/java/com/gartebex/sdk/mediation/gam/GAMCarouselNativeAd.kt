/*
 * Wraps several loaded GAM native ads as one carousel ad that reports the configuration's TTL and
 * ad unit, and passes the mediation callback and destroy on to every child native ad.
 */
package com.gartebex.sdk.mediation.gam

import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationCarouselNativeAd
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.SDK

internal class GAMCarouselNativeAd(
    val configuration: MediationAdConfiguration,
    override val ads: List<MediationNativeAd>
) : MediationCarouselNativeAd {

    override var mediationCallback: MediationCallback? = null
        set(value) {
            field = value
            ads.forEach { it.mediationCallback = value }
        }

    override val adType: AdType
        get() = AdType.CAROUSEL_NATIVE

    override val sdk: SDK
        get() = SDK.GAM

    override val ttl: Long = configuration.ttl

    /**
     * The highest child eCPM is used, with a missing value read as 0.0, so [0.5, null] gives 0.5;
     * an empty ads list gives null.
     */
    override val eCPM: Double? = ads.maxOfOrNull { it.eCPM ?: 0.0 }

    override fun destroy() {
        ads.forEach { it.destroy() }
    }

    override val adUnit: String = configuration.adUnitId
}
