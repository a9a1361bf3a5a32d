/*
 * Writes the revenue with Log.d under the fixed tag GarteBexMediationManager; nothing is stored or
 * forwarded, and the other arguments are ignored.
 */
package com.gartebex.sdk.mediation

import android.util.Log

/**
 * Only the revenue value is logged.
 */
object RewardedRevenueLogger: (Double, String, String, String, PrecisionType) -> Unit {
    override operator fun invoke(
        revenue: Double,
        adUnitId: String,
        network: String,
        currency: String,
        precisionType: PrecisionType
    ) {
        Log.d("GarteBexMediationManager", "revenue $revenue")
    }
}
