/*
 * A cached ad with the priorities, request time and targeting AdsCache uses to rank, expire and
 * match it.
 */
package com.gartebex.sdk.mediation

data class CacheEntry(
    val sdkPriority: Double,
    val adTypePriority: Double,
    val ad: Ad,
    val requestTimeInMs: Long,
    val adUnitId: String,
    val placement: String?,
    val fromHeaderBiddingSdk: Boolean,
    val customTargetingValues: Map<String, List<String>>?,
)
