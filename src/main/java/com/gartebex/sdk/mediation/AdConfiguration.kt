/*
 * Record that Gson fills from configuration JSON; @Keep preserves the field names Gson matches
 * against.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep

@Keep
data class AdConfiguration(
    val id: String,
    val config: Config,
    val sdkVersion: String,
    val refreshTimeInMinutes: Int
)
