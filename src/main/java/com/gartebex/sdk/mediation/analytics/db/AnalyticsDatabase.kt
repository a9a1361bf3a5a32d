package com.gartebex.sdk.mediation.analytics.db

import androidx.room.Database
import androidx.room.RoomDatabase

/**
 * Events stored until they are uploaded ("gx_analytics_db"); [db] is the process's one instance.
 */
@Database(entities = [PersistedEvent::class], version = 1, exportSchema = false)
internal abstract class AnalyticsDatabase : RoomDatabase() {
    abstract fun eventsDao(): PersistedEventDao

    companion object {
        @Volatile
        var db: AnalyticsDatabase? = null
    }
}
