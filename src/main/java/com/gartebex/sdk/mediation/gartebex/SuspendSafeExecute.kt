package com.gartebex.sdk.mediation.gartebex

import android.util.Log
import retrofit2.Response

/**
 * Runs an ad-server call; a failure to reach the server (or any exception) gives null.
 */
internal suspend fun <T> suspendSafeExecute(call: suspend () -> Response<T>): Response<T>? =
    try {
        call()
    } catch (e: Exception) {
        Log.d("GarteBexRestManager", "Ad request failed: ${e.message}")
        null
    }
