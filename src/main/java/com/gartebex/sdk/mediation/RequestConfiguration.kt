/*
 * Describes one request setup: an optional ad type, a priority, SDK adapters, and optional header
 * bidding adapters.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep

@Keep
data class RequestConfiguration(
   val adType: AdType?,
   val priority: Double,
   var sdkAdapters: MutableList<SdkAdapter>,
   val headerBiddingAdapters: MutableList<SdkAdapter>? = null,
)
