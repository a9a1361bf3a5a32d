package com.gartebex.sdk.mediation

import android.util.Log

/**
 * Passed to listener receivers as the revenue callback; logs only the revenue, at debug level,
 * tagged with the manager's class name.
 */
internal object InterstitialRevenueLogger : Function5<Double, String, String, String, PrecisionType, Unit> {
    override fun invoke(p1: Double, p2: String, p3: String, p4: String, p5: PrecisionType) {
        logRevenue(p1, p2, p3, p4, p5)
    }

    fun logRevenue(revenue: Double, p2: String, p3: String, p4: String, p5: PrecisionType) {
        Log.d(GarteBexMediationManager::class.java.simpleName, "revenue $revenue")
    }

}
