package com.gartebex.sdk.mediation.analytics

import androidx.annotation.Keep
import com.gartebex.sdk.mediation.EventType

/**
 * One analytics event, as it is stored and uploaded to the logging endpoint.
 */
@Keep
internal data class Event(
    val ilrd: String,
    val sessionId: String,
    val appId: String,
    val sdkVersion: String,
    val requestId: String,
    val eventType: EventType,
    val requestTs: Long,
    val targeting: Map<String, Any>?,
    val adType: String,
    val placementId: String,
    val adUnitId: String,
    val sdk: String,
    val browserType: String,
    val deviceInfo: Map<String, String?>,
    val deviceId: String,
    val advertisingId: String?,
    val extras: Map<String, String>,
)
