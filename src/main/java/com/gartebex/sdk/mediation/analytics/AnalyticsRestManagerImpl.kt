/*
 * Forwards analytics events and tracker URLs to the shared rest adapter. The fire-and-forget calls
 * launch IO coroutines that all take one mutex, so their network calls never overlap. The
 * suspending upload skips the mutex and reduces the response to Success or Failure.
 */
package com.gartebex.sdk.mediation.analytics

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import retrofit2.Response
import kotlin.coroutines.CoroutineContext

internal class AnalyticsRestManagerImpl : AnalyticsRestManager, CoroutineScope {

    /**
     * Each launch here becomes a child of job and runs on the IO dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    private val restAdapter: AnalyticsRestAdapter = AnalyticsRestAdapterImpl.instance
    private val job = Job()
    private val mutex = Mutex()
    override fun logEvent(vararg event: Event) {
        launch {
            mutex.withLock {
                restAdapter.uploadEvents(event.asList())
            }
        }
    }

    override suspend fun logEventSynchronously(events: List<Event?>): EventUploadResult {
        // A null response stays Failure; only a successful HTTP status gives Success.
        var result: EventUploadResult = Failure()
        val response: Response<*>? = restAdapter.uploadEvents(events)
        if (response != null) {
            result =
                if (response.isSuccessful) {
                    Success
                } else {
                    Failure()
                }
        }
        return result
    }

    override fun recordTrackers(url: String) {
        launch {
            mutex.withLock {
                // An empty URL is dropped, but only after the lock has been taken.
                if (url.isNotEmpty())
                    restAdapter.sendTracker(url)
            }
        }
    }

}
