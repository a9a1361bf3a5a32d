/*
 * Receives a native reward ad's revenue report and writes only the revenue to the debug log, under
 * the tag getTAG derives from the owning callback.
 */
package com.gartebex.sdk.mediation

import android.util.Log
import com.amazon.aps.ads.util.getTAG

internal class NativeRewardRevenueLogger(private val callback: NativeRewardAdCallback) : (Double, String, String, String, PrecisionType) -> Unit {
    override operator fun invoke(
        revenue: Double,
        adUnitId: String,
        network: String,
        currency: String,
        precisionType: PrecisionType
    ) {
        Log.d(callback.getTAG(), "revenue $revenue")
    }
}
