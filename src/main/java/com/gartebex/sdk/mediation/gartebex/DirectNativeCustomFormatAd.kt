package com.gartebex.sdk.mediation.gartebex

import com.gartebex.sdk.mediation.MediationNativeCustomFormatAd
import com.gartebex.sdk.mediation.SDK

/**
 * A direct custom format ad: the wrapped ad, reported as GARTEBEX_DIRECT.
 */
internal class DirectNativeCustomFormatAd(
    private val delegate: MediationNativeCustomFormatAd
) : MediationNativeCustomFormatAd by delegate {
    override val sdk: SDK = SDK.GARTEBEX_DIRECT
}
