package com.gartebex.sdk.mediation

import android.util.Log

/**
 * A stateless singleton usable as a revenue callback. Of its five arguments, only the revenue reaches
 * the debug log.
 */
internal object VideoAdRevenueLogger : (Double, String, String, String, PrecisionType) -> Unit {

    override fun invoke(
        revenue: Double,
        adUnitId: String,
        network: String,
        currency: String,
        precisionType: PrecisionType
    ) {
        logRevenue(revenue, adUnitId, network, currency, precisionType)
    }

    private fun logRevenue(
        revenue: Double,
        adUnitId: String,
        network: String,
        currency: String,
        precisionType: PrecisionType
    ) {
        Log.d("GarteBexMediationManager", "revenue $revenue")
    }
}
