package com.gartebex.sdk.mediation.remote_config.db

import androidx.room.TypeConverter
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Stores a config's JSON object as its text.
 */
class JsonTypeConverter {
    @TypeConverter
    fun fromJson(json: JsonObject?): String? = json?.toString()

    @TypeConverter
    fun toJson(text: String?): JsonObject? = text?.let { JsonParser.parseString(it).asJsonObject }
}
