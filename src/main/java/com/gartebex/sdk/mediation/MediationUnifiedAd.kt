package com.gartebex.sdk.mediation

import androidx.annotation.Keep

/**
 * One request's ad, which turned out a banner, a native or a native custom format ad; the others
 * are null.
 */
@Keep
interface MediationUnifiedAd : Ad {
    val bannerAd: MediationBannerAd?
    val nativeAd: MediationNativeAd?
    val nativeCustomFormatAd: MediationNativeCustomFormatAd?
    var mediationCallback: MediationCallback?
}
