package com.gartebex.sdk.mediation.analytics

import android.util.Log
import com.gartebex.sdk.mediation.absoluteUrlService
import retrofit2.Response
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Posts event batches as a JSON list to the logging endpoint named by the remote config, and pings
 * tracker URLs with a GET.
 */
internal class AnalyticsRestAdapterImpl private constructor() : AnalyticsRestAdapter {
    private val service: AnalyticsApiService by lazy { absoluteUrlService(GsonConverterFactory.create()) }

    override suspend fun uploadEvents(events: List<Event?>): Response<*>? {
        val endpoint = loggingEndpoint ?: return null
        return try {
            service.uploadEvents(endpoint, events)
        } catch (e: Exception) {
            Log.d("AnalyticsRestAdapter", "Event upload failed: ${e.message}")
            null
        }
    }

    override suspend fun sendTracker(url: String) {
        try {
            service.sendTracker(url).body()?.close()
        } catch (e: Exception) {
            Log.d("AnalyticsRestAdapter", "Tracker failed: ${e.message}")
        }
    }

    companion object {
        val instance = AnalyticsRestAdapterImpl()

        @Volatile
        private var loggingEndpoint: String? = null

        /**
         * The URL event batches are posted to; null or blank stops uploads.
         */
        fun setLoggingEndpoint(url: String?) {
            loggingEndpoint = url?.takeIf { it.isNotBlank() }
        }
    }
}
