/*
 * Holds an ad unit ID, placement ID and SDK name as one value-compared record.
 */
package com.gartebex.sdk.mediation

data class AdCacheMap(
    val adUnitId: String,
    val placementId: String,
    val sdk: String
)
