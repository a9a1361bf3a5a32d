package com.gartebex.sdk.mediation.analytics

/**
 * Takes the SDK's analytics events.
 */
internal interface Analytics {
    fun logEvent(event: Event)
}
