package com.gartebex.sdk.mediation

import android.content.Context

interface RemoteConfiguration {
    fun getTargetingConfigJson(): String

    fun getConfigJson(): String

    fun getAmazonConfigJson(): String

    /**
     * Loads the main config, from storage while it is fresh, else from the server; false when no
     * config can be had.
     */
    suspend fun fetch(context: Context): Boolean

    suspend fun fetchAmazonConfig(context: Context)

    suspend fun clearAmazonConfig()

    suspend fun fetchTargetingConfig(context: Context)
}
