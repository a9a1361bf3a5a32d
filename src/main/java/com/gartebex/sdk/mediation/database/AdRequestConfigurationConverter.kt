package com.gartebex.sdk.mediation.database

import androidx.room.TypeConverter
import com.gartebex.sdk.mediation.AdRequestConfiguration
import com.google.gson.Gson

/**
 * Stores an [AdRequestConfiguration] as its JSON; the context is not stored and must be set again
 * on the one read back.
 */
internal class AdRequestConfigurationConverter {
    private val gson = Gson()

    @TypeConverter
    fun fromConfiguration(configuration: AdRequestConfiguration): String = gson.toJson(configuration)

    @TypeConverter
    fun toConfiguration(json: String): AdRequestConfiguration = gson.fromJson(json, AdRequestConfiguration::class.java)
}
