/*
 * Fetch contract for remote config. fetchJson returns a detailed RemoteConfigFetchResult, while
 * the other two return only the parsed object or null.
 */
package com.gartebex.sdk.mediation.remote_config

import android.content.Context
import androidx.annotation.Keep
import com.google.gson.JsonObject

@Keep
internal interface RemoteConfigRestAdapter {
    suspend fun fetchJson(context: Context, url: String): RemoteConfigFetchResult
    suspend fun fetchJsonTargeting(context: Context, url: String): JsonObject?
    suspend fun fetchJsonAmzpp(context: Context, url: String): JsonObject?
}
