/*
 * One entry pairing a slot size with an eCPM and a price-points string.
 */
package com.gartebex.sdk.mediation.amazon

import androidx.annotation.Keep

@Keep
data class PricePoints(
    val slotSize: String,
    val eCpm: Double,
    val pricePoints: String
)
