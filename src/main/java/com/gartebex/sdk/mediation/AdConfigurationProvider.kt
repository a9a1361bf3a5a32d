/*
 * Supplies ad, price and targeting configurations; each getter may return null instead of a value.
 */
package com.gartebex.sdk.mediation

import com.gartebex.sdk.mediation.amazon.PriceConfig

interface AdConfigurationProvider {
    fun getAdConfiguration(): AdConfiguration?
    fun getPriceConfig(): PriceConfig?
    fun getTargetingConfig(): TargetingConfig?
}
