/*
 * Wraps a list of PricePoints entries in one value.
 */
package com.gartebex.sdk.mediation.amazon

import androidx.annotation.Keep

@Keep
data class PriceConfig(val config: List<PricePoints>)
