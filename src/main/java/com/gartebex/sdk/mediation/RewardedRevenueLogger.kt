package com.gartebex.sdk.mediation

import android.util.Log

/**
 * Parameters are positional in the function type, so their names here need not match other revenue
 * loggers. Only the revenue value is logged.
 */
object RewardedRevenueLogger: (Double, String, String, String, PrecisionType) -> Unit {
    override operator fun invoke(
        revenue: Double,
        currencyCode: String,
        adUnitId: String,
        networkName: String,
        precisionType: PrecisionType
    ) {
        Log.d("GarteBexMediationManager", "revenue $revenue")
    }
}
