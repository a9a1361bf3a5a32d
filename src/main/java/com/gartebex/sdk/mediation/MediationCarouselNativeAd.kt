package com.gartebex.sdk.mediation

import androidx.annotation.Keep

/**
 * Several native ads shown as one carousel.
 */
@Keep
interface MediationCarouselNativeAd : Ad {
    val ads: List<MediationNativeAd>
    var mediationCallback: MediationCallback?
}
