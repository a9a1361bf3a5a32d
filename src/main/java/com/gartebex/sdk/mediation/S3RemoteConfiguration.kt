/*
 * Supplies remote configuration JSON through one REST manager that is built on first use from
 * database DAOs and then kept on the instance. fetch reuses a stored config when it is fresh and
 * version-matched, and only otherwise makes a request, while the Amazon and targeting fetches
 * always request. The getters and clear calls use only an already-built manager, so they do
 * nothing, or return the text "null", until a fetch or loadStoredConfig has run.
 */
package com.gartebex.sdk.mediation

import android.content.Context
import com.gartebex.sdk.mediation.remote_config.RemoteConfigRestManagerImpl
import com.gartebex.sdk.mediation.remote_config.db.RemoteConfigDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class S3RemoteConfiguration : RemoteConfiguration {
    /**
     * Null until getOrCreateRestManager runs; every later call shares this one manager and its
     * caches.
     */
    private var restManager: RemoteConfigRestManagerImpl? = null

    companion object {
        /**
         * Builds the manager at most once per instance; if getDatabase returns null, the DAOs are
         * passed on as null.
         */
        private fun getOrCreateRestManager(configuration: S3RemoteConfiguration, context: Context): RemoteConfigRestManagerImpl {
            return configuration.restManager ?: run {
                val dao = RemoteConfigDatabase.getDatabase(context)?.remoteConfigDao()
                val amazonDao = RemoteConfigDatabase.getDatabase(context)?.remoteConfigAmazonDao()
                val targetingDao = RemoteConfigDatabase.getDatabase(context)?.remoteConfigTargetingDao()
                RemoteConfigRestManagerImpl(context, dao, amazonDao, targetingDao).also {
                    configuration.restManager = it
                }
            }
        }
    }

    override suspend fun fetch(context: Context): Boolean = withContext(Dispatchers.IO) {
        val restManager = getOrCreateRestManager(this@S3RemoteConfiguration, context)
        val cachedConfig = restManager.getConfig()

        // A stored config is reused while it is fresh and was saved by this SDK version
        if (cachedConfig?.config != null && cachedConfig.config.toString().isNotEmpty()) {
            val lastUpdatedTime = cachedConfig.timestamp
            val refreshTime = cachedConfig.refreshTime ?: 180
            // refreshTime is in minutes, so the default of 180 allows 180 × 60 × 1000 = 10,800,000
            // ms, three hours.
            val isCacheValid = (System.currentTimeMillis() - lastUpdatedTime) <= refreshTime * 60 * 1000
            val isVersionMatch = cachedConfig.sdkVersion == "2.8.0"

            if (isVersionMatch && isCacheValid) {
                return@withContext true
            }
        }

        // The retry count comes from the stored config when there is one, else 3; fetchConfig's
        // result becomes fetch's result.
        val fetchRetry = cachedConfig?.maxFetchRetry ?: 3
        restManager.fetchConfig(context, fetchRetry)
    }

    /**
     * Reads the stored configs without any request, for code that runs before or without a fetch.
     */
    suspend fun loadStoredConfig(context: Context) {
        withContext(Dispatchers.IO) {
            getOrCreateRestManager(this@S3RemoteConfiguration, context).getConfig()
        }
    }

    override fun getConfigJson(): String {
        // Kotlin turns a null config into the text "null", for example when no manager exists yet.
        return restManager?.cachedConfig?.config.toString()
    }

    override suspend fun fetchAmazonConfig(context: Context) {
        withContext(Dispatchers.IO) {
            val restManager = getOrCreateRestManager(this@S3RemoteConfiguration, context)
            restManager.fetchConfigAmzpp(context)
        }
    }

    override suspend fun clearAmazonConfig() {
        withContext(Dispatchers.IO) {
            // Clears nothing if no manager has been built yet.
            restManager?.clearAmazonConfig()
        }
    }

    suspend fun clearTargetingConfig() {
        withContext(Dispatchers.IO) {
            restManager?.clearTargetingConfig()
        }
    }

    override fun getAmazonConfigJson(): String {
        return restManager?.cachedAmazonConfig?.config.toString()
    }

    override suspend fun fetchTargetingConfig(context: Context) {
        withContext(Dispatchers.IO) {
            val restManager = getOrCreateRestManager(this@S3RemoteConfiguration, context)
            restManager.fetchConfigTargeting(context)
        }
    }

    override fun getTargetingConfigJson(): String {
        return restManager?.cachedTargetingConfig?.config.toString()
    }
}
