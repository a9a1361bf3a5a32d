/*
 * Holds one placement's settings: an id, its mutable list of request configurations, and optional
 * flags, experiments and retry limits.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep

@Keep
data class Placement(
   val id: String,
   var requestConfigurations: MutableList<RequestConfiguration>,
   val preloadAds: Boolean = false,
   val disableBackfill: Boolean = false,
   val experiments: MutableList<Experiment>? = null,
   val retryCount: Int? = null,
   val retryTimeout: Long? = null,
   val enableCacheCustomTargetingMatch: Boolean = false,
)
