package com.gartebex.sdk.mediation

import android.util.Log

object UnifiedAdRevenueCallback : (Double, String, String, String, PrecisionType) -> Unit {
    /**
     * Only the revenue amount is written to logcat. The other arguments are ignored.
     */
    override fun invoke(p1: Double, p2: String, p3: String, p4: String, p5: PrecisionType) {
        Log.d("GarteBexMediationManager", "revenue $p1")

    }
}
