package com.gartebex.sdk.mediation.remote_config.db

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.JsonObject

/**
 * The Amazon price config (v=amzpp); `timestamp` is the config's updatedAt.
 */
@Entity(tableName = "remote_config_amzpp")
data class RemoteConfigAmazon(
    @PrimaryKey(autoGenerate = true) val id: Long,
    val config: JsonObject?,
    val timestamp: Long
)
