package com.gartebex.sdk.mediation

import android.util.Log

/**
 * Writes only the paid price to the debug log under the manager's tag.
 */
internal object BannerVideoRevenueLogger : (Double, String, String, String, PrecisionType) -> Unit {
    override fun invoke(
        price: Double,
        currency: String,
        precisionType: String,
        sdkName: String,
        pType: PrecisionType
    ) {
        Log.d("GarteBexMediationManager", "revenue $price")
    }
}
