/*
 * Acts as the revenue handler given to AdListenerReceiver for native ads. invoke forwards to
 * logRevenue, which writes just the revenue figure as a debug log under the manager's simple class
 * name.
 */
package com.gartebex.sdk.mediation

import android.util.Log

internal object NativeRevenueLogger : (Double, String, String, String, PrecisionType) -> Unit {
    override fun invoke(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) {
        logRevenue(revenue, adUnitId, network, currency, precisionType)
    }

    fun logRevenue(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) {
        Log.d(GarteBexMediationManager::class.java.simpleName, "revenue $revenue")
    }

}
