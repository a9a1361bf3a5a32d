package com.gartebex.sdk.mediation.analytics.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
internal interface PersistedEventDao {
    @Insert
    suspend fun insert(event: PersistedEvent)

    /**
     * This counts every stored row.
     */
    @Query("SELECT COUNT(*) FROM persisted_events")
    suspend fun getCount(): Int

    /**
     * The oldest [batchSize] events.
     */
    @Query("SELECT * FROM persisted_events ORDER BY id ASC LIMIT :batchSize")
    suspend fun getFirst(batchSize: Int): List<PersistedEvent>?

    @Query("DELETE FROM persisted_events WHERE id IN (:ids)")
    suspend fun removeIds(ids: Set<Long>)
}
