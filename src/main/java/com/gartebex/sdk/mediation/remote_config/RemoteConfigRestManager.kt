package com.gartebex.sdk.mediation.remote_config

import android.content.Context
import com.google.gson.JsonObject

interface RemoteConfigRestManager {
    /**
     * A suspend function, so it must be called from a coroutine. The result may be null.
     */
    suspend fun fetchRemoteConfig(context: Context, retryCount: Int): JsonObject?
}
