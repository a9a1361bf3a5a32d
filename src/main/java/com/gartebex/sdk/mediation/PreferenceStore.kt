package com.gartebex.sdk.mediation

interface PreferenceStore {
    fun putBoolean(key: String, value: Boolean)
    fun putLong(key: String, value: Long)
    fun getLong(key: String): Long

    // Stores and reads the publisher provided id
    fun putString(value: String)
    /**
     * One fixed slot: each putString replaces the previous id, and this is null until one is
     * stored.
     */
    fun getString(): String?
}
