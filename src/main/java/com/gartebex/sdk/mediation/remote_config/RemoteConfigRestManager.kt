package com.gartebex.sdk.mediation.remote_config

import android.content.Context

interface RemoteConfigRestManager {
    /**
     * A suspend function, so it must be called from a coroutine. True when a config, fetched or
     * cached, is available.
     */
    suspend fun fetchConfig(context: Context, attempts: Int): Boolean
}
