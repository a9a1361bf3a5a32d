/*
 * Logging settings: an enable flag, event and ad-type filters, an immediate-upload flag, and a
 * batch size defaulting to 50.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep

@Keep
data class Logging(
    val isLogEnabled: Boolean,
    val enabledAdEventTypes: List<String>?,
    val enabledAdTypes: Map<String, List<String>>? = null,
    val uploadImmediately: Boolean = false,
    val batchSize: Int = 50,
)
