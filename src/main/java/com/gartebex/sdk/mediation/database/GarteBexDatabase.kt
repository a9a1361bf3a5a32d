/*
 * A version 1 Room database holding the experiment rows and the placement view counts, with no
 * exported schema.
 */
package com.gartebex.sdk.mediation.database

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * The experiments' database ("gx_db"); [db] is the process's one instance.
 */
@Database(entities = [ExperimentEntity::class, PlacementViewEntity::class], version = 1, exportSchema = false)
internal abstract class GarteBexDatabase : RoomDatabase() {
    abstract fun experimentDao(): ExperimentDao
    abstract fun placementViewDao(): PlacementViewDao

    companion object {
        /**
         * Volatile so that an instance assigned on one thread is seen by the others. The companion
         * only holds the instance and never builds it.
         */
        @Volatile
        var db: GarteBexDatabase? = null
    }
}
