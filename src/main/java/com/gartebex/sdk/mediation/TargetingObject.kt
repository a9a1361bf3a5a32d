/*
 * Describes one targeting rule: a key, an update time and optional values. Gson reads the raw rule
 * type from the JSON field "type", and it is turned into an enum only when read.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class TargetingObject(
    val updatedAt: Long,
    val key: String,
    @SerializedName("type")
    private val _type: String,
    val values: List<String>? = null
) {
    /**
     * Only the exact string "allow" gives ALLOW; any other value, including "Allow", maps to
     * BLOCK.
     */
    val type: TargetingType
        get() = when (_type) {
            "allow" -> TargetingType.ALLOW
            else -> TargetingType.BLOCK
        }
}
