package com.gartebex.sdk.mediation.remote_config.db

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Stores the main, Amazon price and targeting configs. Its implementation is the generated
 * RemoteConfigDatabase_Impl beside it (schema version 28).
 */
abstract class RemoteConfigDatabase : RoomDatabase() {
    abstract fun remoteConfigDao(): RemoteConfigDao
    abstract fun remoteConfigAmazonDao(): RemoteConfigAmazonDao
    abstract fun remoteConfigTargetingDao(): RemoteConfigTargetingDao

    companion object {
        @Volatile
        private var db: RemoteConfigDatabase? = null

        /**
         * One database per process, built on first use from the application context.
         */
        fun getDatabase(context: Context): RemoteConfigDatabase? {
            return db ?: synchronized(this) {
                db ?: Room.databaseBuilder(context.applicationContext, RemoteConfigDatabase::class.java, "gx_remote_config_db")
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { db = it }
            }
        }
    }
}
