/*
 * logEvent hands events off with nothing to wait on. logEventSynchronously suspends until the
 * batch's upload result is known.
 */
package com.gartebex.sdk.mediation.analytics

/**
 * Sends events and tracker pings.
 */
internal interface AnalyticsRestManager {
    fun logEvent(vararg event: Event)

    suspend fun logEventSynchronously(events: List<Event?>): EventUploadResult

    fun recordTrackers(url: String)
}
