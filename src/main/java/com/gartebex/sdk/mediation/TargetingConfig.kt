/*
 * Wraps a list of targeting objects, which is null when none is given.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep

@Keep
data class TargetingConfig(
    val targetingValues: List<TargetingObject>? = null
)
