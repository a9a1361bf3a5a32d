/*
 * Allowed collapsible placement strings. normalize trims and lowercases its input, so " Top "
 * gives "top", and returns null for null or any other value.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep

/**
 * Collapsible placement values.
 */
@Keep
object CollapsiblePlacement {
    const val TOP: String = "top"
    const val BOTTOM: String = "bottom"

    internal fun normalize(value: String?): String? = value?.trim()?.lowercase()?.let { placement ->
        when (placement) {
            TOP -> TOP
            BOTTOM -> BOTTOM
            else -> null
        }
    }
}
