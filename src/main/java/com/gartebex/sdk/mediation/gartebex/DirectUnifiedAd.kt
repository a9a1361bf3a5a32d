/*
 * Wraps a unified ad so it reports SDK.GARTEBEX_DIRECT, and wraps each sub-format it exposes in
 * the matching Direct wrapper. adType and ttl are read at construction; the rest is forwarded on
 * each access.
 */
package com.gartebex.sdk.mediation.gartebex

import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.MediationNativeCustomFormatAd
import com.gartebex.sdk.mediation.MediationUnifiedAd
import com.gartebex.sdk.mediation.SDK

/**
 * Wraps each sub-format too, so every piece reached from here reports GARTEBEX_DIRECT.
 */
internal class DirectUnifiedAd(
    private val delegate: MediationUnifiedAd
) : MediationUnifiedAd {

    override val adType: AdType = delegate.adType
    override val sdk: SDK = SDK.GARTEBEX_DIRECT
    override val ttl: Long = delegate.ttl

    /**
     * Each read builds a new wrapper, so two reads give two different objects around the same
     * delegate sub-ad, and a null sub-ad stays null.
     */
    override val bannerAd: MediationBannerAd? get() = delegate.bannerAd?.let { DirectBannerAd(it) }
    override val nativeAd: MediationNativeAd? get() = delegate.nativeAd?.let { DirectNativeAd(it) }
    override val nativeCustomFormatAd: MediationNativeCustomFormatAd?
        get() = delegate.nativeCustomFormatAd?.let { DirectNativeCustomFormatAd(it) }

    override val eCPM: Double? get() = delegate.eCPM
    override val adUnit: String? get() = delegate.adUnit

    override var mediationCallback
        get() = delegate.mediationCallback
        set(value) { delegate.mediationCallback = value }

    override fun destroy() = delegate.destroy()
}
