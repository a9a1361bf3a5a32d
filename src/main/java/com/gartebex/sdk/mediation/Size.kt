/*
 * Holds an integer width and height, with an optional id that defaults to null.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep

@Keep
data class Size (
    val width: Int,
    val height: Int,
    val id: String? = null,
)
