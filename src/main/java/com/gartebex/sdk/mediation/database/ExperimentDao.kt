/*
 * Room access to the experiments table, one row per (key, experimentId). insert replaces an
 * existing pair, so drawing again overwrites both the value and the expiry. Expiry is checked
 * against the caller's now, so expired rows stay in the table until removeExperiment deletes them.
 */
package com.gartebex.sdk.mediation.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
internal interface ExperimentDao {
    /**
     * The pair is the primary key, so the result is 0 or 1; expired rows are counted too.
     */
    @Query("SELECT COUNT(*) FROM experiments WHERE `key` = :key AND experimentId = :experimentId")
    suspend fun isExperimentExists(key: String, experimentId: String): Int

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(entity: ExperimentEntity)

    /**
     * Null once the stored value has expired.
     */
    @Query("SELECT value FROM experiments WHERE `key` = :key AND experimentId = :experimentId AND expiryInMs > :now")
    suspend fun getExperimentValueOrNull(key: String, experimentId: String, now: Long): String?

    @Query("DELETE FROM experiments WHERE `key` = :key AND experimentId = :experimentId")
    suspend fun removeExperiment(key: String, experimentId: String)
}
