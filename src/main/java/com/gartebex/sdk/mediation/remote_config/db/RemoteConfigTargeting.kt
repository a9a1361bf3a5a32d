package com.gartebex.sdk.mediation.remote_config.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.JsonObject

/**
 * The targeting config (v=targeting); `timestamp` is the config's updatedAt.
 */
@Entity(tableName = "remote_config_targeting")
data class RemoteConfigTargeting(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val config: JsonObject?,
    val timestamp: Long
)
