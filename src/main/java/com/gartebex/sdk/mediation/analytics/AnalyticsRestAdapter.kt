package com.gartebex.sdk.mediation.analytics

import retrofit2.Response

/**
 * HTTP calls of the analytics: event batches to the logging endpoint and tracker pings.
 */
internal interface AnalyticsRestAdapter {
    /**
     * Null when there is no endpoint or the request could not be made.
     */
    suspend fun uploadEvents(events: List<Event?>): Response<*>?

    suspend fun sendTracker(url: String)
}
