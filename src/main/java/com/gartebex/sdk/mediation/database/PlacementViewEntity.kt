package com.gartebex.sdk.mediation.database

import androidx.room.Entity
import androidx.room.TypeConverters
import com.gartebex.sdk.mediation.AdRequestConfiguration

/**
 * How often an ad unit of a placement was viewed (decaying over time), with the request that
 * loaded it, so that it can be preloaded on the next start.
 */
@Entity(tableName = "placement_views", primaryKeys = ["placementId", "adUnitId"])
@TypeConverters(AdRequestConfigurationConverter::class)
internal data class PlacementViewEntity(
    val adUnitId: String,
    val placementId: String,
    val viewCount: Double,
    val lastViewTime: Long,
    val config: AdRequestConfiguration,
)
