package com.gartebex.sdk.mediation.remote_config

import android.content.Context
import com.google.gson.JsonObject

interface RemoteConfigRestManager {
    /**
     * A suspend function, so it must be called from a coroutine. True when a config, fetched or
     * cached, is available.
     */
    suspend fun fetchConfig(context: Context, attempts: Int): Boolean
}

/**
 * A missing, JSON-null or non-numeric value returns null. For example, {"updatedAt": "abc"} gives
 * null.
 */
internal fun JsonObject.getUpdatedAt(): Long? {
    val element = get("updatedAt") ?: return null
    if (element.isJsonNull) return null
    return runCatching { element.asLong }.getOrNull()
}

/**
 * A missing, null or unconvertible field returns default. For example, {"n": "abc"} gives default.
 */
internal fun JsonObject.getIntOrDefault(field: String, default: Int): Int {
    val element = get(field) ?: return default
    if (element.isJsonNull) return default
    return runCatching { element.asInt }.getOrDefault(default)
}
