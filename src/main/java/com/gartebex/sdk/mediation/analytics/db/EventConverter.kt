/*
 * A Room type converter that stores an Event column as Gson JSON and rebuilds it from that JSON.
 * Gson matches the JSON to the Event by field names.
 */
package com.gartebex.sdk.mediation.analytics.db

import androidx.room.TypeConverter
import com.gartebex.sdk.mediation.analytics.Event
import com.google.gson.Gson

/**
 * Stores an [Event] as its JSON.
 */
internal class EventConverter {
    private val gson = Gson()

    @TypeConverter
    fun fromEvent(event: Event): String = gson.toJson(event)

    @TypeConverter
    fun toEvent(json: String): Event = gson.fromJson(json, Event::class.java)
}
