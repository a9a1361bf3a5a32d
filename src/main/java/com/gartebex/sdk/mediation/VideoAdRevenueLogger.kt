package com.gartebex.sdk.mediation

import android.util.Log

/**
 * A stateless singleton usable as a revenue callback. Of its five arguments, only value1 reaches
 * the debug log.
 */
internal object VideoAdRevenueLogger : (Double, String, String, String, PrecisionType) -> Unit {

    override fun invoke(
        value1: Double,
        value2: String,
        value3: String,
        value4: String,
        value5: PrecisionType
    ) {
        logRevenue(value1, value2, value3, value4, value5)
    }

    private fun logRevenue(
        value1: Double,
        value2: String,
        value3: String,
        value4: String,
        value5: PrecisionType
    ) {
        Log.d("GarteBexMediationManager", "revenue $value1")
    }
}
