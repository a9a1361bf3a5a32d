package com.gartebex.sdk.mediation.gartebex

import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration

/**
 * When a direct ad counts as viewed: at least [minVisiblePercent] of it on screen for
 * [minVisibleDuration] ms without a break, within [timeout] ms; and what to log and ping then.
 */
class ViewabilityConfig(
    val minVisiblePercent: Int,
    val minVisibleDuration: Long,
    val timeout: Long,
    val configuration: MediationAdConfiguration,
    val adType: AdType,
    val adUnitId: String,
    val creativeType: String,
    val viewTrackingUrls: List<String>,
) {
    companion object {
        /** The display standard: half the ad for one second, measured for up to 30 seconds. */
        fun create(
            configuration: MediationAdConfiguration,
            adType: AdType,
            adUnitId: String,
            creativeType: String,
            viewTrackingUrls: List<String>,
        ) = ViewabilityConfig(50, 1_000L, 30_000L, configuration, adType, adUnitId, creativeType, viewTrackingUrls)
    }
}
