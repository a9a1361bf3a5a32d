/*
 * Implements the five-argument revenue function type by passing every argument to logRevenue.
 * logRevenue emits only the revenue amount as a debug log tagged with the manager's simple class
 * name.
 */
package com.gartebex.sdk.mediation

import android.util.Log

internal object NativeCustomFormatRevenueLogger : (Double, String, String, String, PrecisionType) -> Unit {
    override fun invoke(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) {
        logRevenue(revenue, adUnitId, network, currency, precisionType)
    }

    fun logRevenue(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) {
        Log.d(GarteBexMediationManager::class.java.simpleName, "revenue $revenue")
    }

}
