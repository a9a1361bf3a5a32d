/*
 * Revenue callback for unified ads that only writes the revenue amount to the debug log and
 * ignores the other arguments.
 */
package com.gartebex.sdk.mediation

import android.util.Log

object UnifiedAdRevenueCallback : (Double, String, String, String, PrecisionType) -> Unit {
    override fun invoke(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) {
        Log.d("GarteBexMediationManager", "revenue $revenue")

    }
}
