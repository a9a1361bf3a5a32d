/*
 * Turns an adapter's initialization outcome into the result of a suspended coroutine. Each outcome
 * logs an INIT_RESPONSE event carrying the configuration id, then resumes the continuation with an
 * AdapterStatus named by sdk.toString(). A failure also logs the error text and the SDK name.
 */
package com.gartebex.sdk.mediation

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class AdapterInitCallback(
    private val sdk: SDK,
    private val continuation: CancellableContinuation<AdapterStatus>,
    private val configuration: MediationConfiguration
) : InitializationCompleteCallback {

    override fun onInitializationSucceeded() {
        AdLogger.logEvent(
            reqId    = "",
            eventType = EventType.INIT_RESPONSE,
            sdk       = sdk,
            extraParams = buildMap { put("sdkKey", configuration.id) }
        )
        // Resuming hands this status back to the coroutine suspended in initializeAdapter.
        continuation.resume(
            AdapterStatus(
                adapterName = sdk.toString(),
                initialized = true
            )
        )
    }

    override fun onInitializationFailed(error: String) {
        AdLogger.logEvent(
            reqId    = "",
            eventType = EventType.INIT_RESPONSE,
            sdk       = sdk,
            extraParams = buildMap {
                put("errorLog", error)
                put("sdkKey", configuration.id)
                put("sdkName", sdk.toString())
            }
        )
        // A failure still resumes normally rather than throwing, so the caller receives
        // initialized = false.
        continuation.resume(
            AdapterStatus(
                adapterName = sdk.toString(),
                initialized = false
            )
        )
    }
}
