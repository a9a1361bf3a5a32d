/*
 * Backs the store with one private SharedPreferences file, opened lazily on first access; each
 * write uses the edit extension, which applies asynchronously by default.
 */
package com.gartebex.sdk.mediation

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

class PreferenceStoreImpl(private val context: Context) : PreferenceStore {
    internal val preferences: SharedPreferences by lazy {
        context.getSharedPreferences("com.gartebex.sdk.mediation.garteBexPrefs", Context.MODE_PRIVATE)
    }

    override fun putBoolean(key: String, value: Boolean) {
        preferences.edit {
            putBoolean(key, value)
        }
    }

    override fun putLong(key: String, value: Long) {
        preferences.edit {
            putLong(key, value)
        }
    }

    /**
     * A key never written reads as 0, the same as a stored 0.
     */
    override fun getLong(key: String): Long = preferences.getLong(key, 0)

    override fun putString(value: String) {
        preferences.edit {
            // One fixed key, so each new id replaces the last.
            putString("publisherProvidedId", value)
        }
    }

    override fun getString(): String? {
        return preferences.getString("publisherProvidedId", null)
    }
}
