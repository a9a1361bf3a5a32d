@file:JvmName("RemoteConfigRestManagerKt")

package com.gartebex.sdk.mediation.remote_config

import com.google.gson.JsonObject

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
