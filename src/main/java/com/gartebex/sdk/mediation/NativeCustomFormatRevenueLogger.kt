package com.gartebex.sdk.mediation

import android.util.Log

/**
 * Passed as the revenue callback for custom-format native ads; logs only the revenue, at debug
 * level, under the manager's class name.
 */
internal object NativeCustomFormatRevenueLogger : Function5<Double, String, String, String, PrecisionType, Unit> {
    override fun invoke(p1: Double, p2: String, p3: String, p4: String, p5: PrecisionType) {
        logRevenue(p1, p2, p3, p4, p5)
    }

    fun logRevenue(revenue: Double, p2: String, p3: String, p4: String, p5: PrecisionType) {
        Log.d(GarteBexMediationManager::class.java.simpleName, "revenue $revenue")
    }

}
