package com.gartebex.sdk.mediation

import androidx.annotation.Keep

/**
 * An experiment of the remote config; `value` is read by each experiment in its own way.
 */
@Keep
data class Experiment(
    val id: String,
    val isEnabled: Boolean = false,
    val value: String? = null,
    val durationInMinutes: Long = 0,
    val decayRateInDays: Long = 1,
    val maxPreloadCount: Int? = null,
)
