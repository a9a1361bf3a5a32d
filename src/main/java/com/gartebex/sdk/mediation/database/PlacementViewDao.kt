/*
 * Room access to placement_views, one row per (placementId, adUnitId). The configuration converter
 * applies to every query, so config is stored as JSON. Reads rank ad units by viewCount. Writes
 * either replace a whole row or update the count, time and config of an existing one.
 */
package com.gartebex.sdk.mediation.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.TypeConverters
import com.gartebex.sdk.mediation.AdRequestConfiguration

@Dao
@TypeConverters(AdRequestConfigurationConverter::class)
internal interface PlacementViewDao {
    /**
     * Each placement's [limit] most viewed ad units, most viewed first.
     */
    @Query(
        "SELECT * FROM placement_views AS p WHERE (SELECT COUNT(*) FROM placement_views AS q " +
            "WHERE q.placementId = p.placementId AND q.viewCount > p.viewCount) < :limit " +
            "ORDER BY placementId, viewCount DESC"
    )
    /**
     * A row is kept when fewer than limit rows of its placement have a strictly higher viewCount,
     * so ties survive together. With limit 2 and counts 5, 3, 3, 1, the row with 5 and both rows
     * with 3 are returned, since each 3 has only one higher. A placement can therefore yield more
     * than limit rows.
     */
    suspend fun getTopAdUnitIdsGroupedByPlacement(limit: Int): List<PlacementViewEntity>

    /**
     * Placements are ranked by the sum of viewCount over their ad units. With fewer placements
     * than limit, fewer are returned.
     */
    @Query("SELECT placementId FROM placement_views GROUP BY placementId ORDER BY SUM(viewCount) DESC LIMIT :limit")
    suspend fun getTopPlacements(limit: Int): List<String>?

    @Query("SELECT * FROM placement_views WHERE placementId = :placementId AND adUnitId = :adUnitId")
    suspend fun getPlacementAndAdUnit(placementId: String, adUnitId: String): List<PlacementViewEntity>

    /**
     * REPLACE on the (placementId, adUnitId) key overwrites the whole existing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: PlacementViewEntity)

    @Query(
        "UPDATE placement_views SET viewCount = :viewCount, lastViewTime = :lastViewTime, config = :config " +
            "WHERE placementId = :placementId AND adUnitId = :adUnitId"
    )
    /**
     * If the pair has no row, this updates nothing and inserts nothing.
     */
    suspend fun updateViewCount(placementId: String, adUnitId: String, viewCount: Double, lastViewTime: Long, config: AdRequestConfiguration)

    @Query("DELETE FROM placement_views WHERE placementId = :key")
    suspend fun deletePlacement(key: String)
}
