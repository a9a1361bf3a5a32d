package com.gartebex.sdk.mediation.gartebex

import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.SDK

/**
 * A direct banner: the wrapped ad, reported as GARTEBEX_DIRECT.
 */
internal class DirectBannerAd(
    private val delegate: MediationBannerAd
) : MediationBannerAd by delegate {
    override val sdk: SDK = SDK.GARTEBEX_DIRECT
}
