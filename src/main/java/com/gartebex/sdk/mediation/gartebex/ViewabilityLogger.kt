/*
 * Reports the outcome of one viewability measurement. When the status is "success" and there are
 * view tracking URLs, it pings each of them. It then logs one AD_VIEWABLE_IMPRESSION event with
 * the status, percent, duration and optional reason.
 */
package com.gartebex.sdk.mediation.gartebex

import com.gartebex.sdk.mediation.AdLogger
import com.gartebex.sdk.mediation.EventType
import com.gartebex.sdk.mediation.analytics.AnalyticsRestManagerImpl

/**
 * Logs a viewability outcome as AD_VIEWABLE_IMPRESSION and, on success, pings the ad's view trackers.
 */
internal object ViewabilityLogger {
    /**
     * Created on the first log call only.
     */
    private val trackers by lazy { AnalyticsRestManagerImpl() }

    fun log(config: ViewabilityConfig, status: String, percent: Int, durationMs: Long, reason: String?) {
        // Any status other than "success", or a success with an empty URL list, pings nothing and
        // logs view_tracking_fired=false.
        val fired = status == "success" && config.viewTrackingUrls.isNotEmpty()
        if (fired) config.viewTrackingUrls.forEach { trackers.recordTrackers(it) }
        val configuration = config.configuration
        AdLogger.logEvent(
            reqId = configuration.reqId,
            eventType = EventType.AD_VIEWABLE_IMPRESSION,
            adType = config.adType,
            placementId = configuration.placement.id,
            adUnitId = config.adUnitId,
            sdk = configuration.sdk_name,
            extraParams = buildMap {
                put("view_tracking_fired", fired.toString())
                put("status", status)
                put("percent", percent.toString())
                put("duration", durationMs.toString())
                // The reason key is left out entirely when reason is null.
                reason?.let { put("reason", it) }
            },
        )
    }
}
