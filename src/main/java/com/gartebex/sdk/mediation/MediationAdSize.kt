package com.gartebex.sdk.mediation

import androidx.annotation.Keep

/**
 * Size settings used for `Ad` requests.
 */
@Keep
data class MediationAdSize(
    // width of the ad
    val width: Int,
    // height of the ad
    val height: Int,
    // id for ad request
    val id: String? = null,
)
