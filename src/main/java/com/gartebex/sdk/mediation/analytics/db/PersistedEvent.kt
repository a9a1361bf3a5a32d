package com.gartebex.sdk.mediation.analytics.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import androidx.room.TypeConverters
import com.gartebex.sdk.mediation.analytics.Event

/**
 * An event waiting for upload.
 */
@Entity(tableName = "persisted_events")
@TypeConverters(EventConverter::class)
internal data class PersistedEvent(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val log: Event,
    val timestamp: Long,
)
