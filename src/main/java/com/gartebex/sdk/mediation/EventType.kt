package com.gartebex.sdk.mediation

import androidx.annotation.Keep

/**
 * Analytics event types; the name is matched against the config's enabled event types.
 */
@Keep
enum class EventType {
    AD_CACHED,
    AD_CLICKED,
    AD_ECPM,
    AD_IMPRESSION,
    AD_OPPORTUNITY,
    AD_REQUEST,
    AD_REQUEST_ADAPTER,
    AD_REQUEST_BACKFILL,
    AD_RESPONSE,
    AD_TARGETING,
    AD_VIEWABLE_IMPRESSION,
    EXCEPTION,
    INIT_CONFIG,
    INIT_REQUEST,
    INIT_RESPONSE,
    VIDEO_EVENT,
    WARNING,
}
