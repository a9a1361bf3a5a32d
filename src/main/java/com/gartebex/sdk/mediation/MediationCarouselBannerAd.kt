package com.gartebex.sdk.mediation

import androidx.annotation.Keep

/**
 * Several banners shown as one carousel.
 */
@Keep
interface MediationCarouselBannerAd : Ad {
    val ads: List<MediationBannerAd>
    var mediationCallback: MediationCallback?

    fun startAutoRefresh() {}
}
