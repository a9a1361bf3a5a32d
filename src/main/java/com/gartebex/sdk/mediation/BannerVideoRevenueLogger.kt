package com.gartebex.sdk.mediation

import android.util.Log

/**
 * Writes only the paid revenue to the debug log under the manager's tag.
 */
internal object BannerVideoRevenueLogger : (Double, String, String, String, PrecisionType) -> Unit {
    override fun invoke(
        revenue: Double,
        adUnitId: String,
        network: String,
        currency: String,
        precisionType: PrecisionType
    ) {
        Log.d("GarteBexMediationManager", "revenue $revenue")
    }
}
