package com.gartebex.sdk.mediation.remote_config.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.JsonObject

/**
 * The main config, one row per SDK version. `timestamp` is the local save time, `refreshTime` is in
 * minutes.
 */
@Entity(tableName = "remote_config")
data class RemoteConfig(
    @PrimaryKey val sdkVersion: String,
    val config: JsonObject?,
    val timestamp: Long,
    val refreshTime: Int?,
    val maxFetchRetry: Int?,
    val updatedAt: Long?
)
