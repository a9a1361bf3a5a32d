package com.gartebex.sdk.mediation.database

import androidx.room.Entity

/**
 * An experiment's drawn value for one key (a placement), kept until [expiryInMs].
 */
@Entity(tableName = "experiments", primaryKeys = ["key", "experimentId"])
internal data class ExperimentEntity(
    val key: String,
    val experimentId: String,
    val value: String,
    val expiryInMs: Long,
)
