/*
 * Fetches three JSON configurations over HTTP, stores each through its DAO and keeps the latest
 * copy in volatile fields. The main config goes through fetchConfig, which runs
 * performFetchAttempts against the main URL with exponential backoff on network errors. It then
 * tries the storage URL once, either after a 5xx response or after retries run out, and finally
 * reports success if a usable cached config exists. The timestamp sent with each main request
 * comes from the cached config's updatedAt, which is backfilled into the database when missing.
 * The other two configs are single-shot fetches that write one row with id 1 and reread it into
 * the cache.
 */
package com.gartebex.sdk.mediation.remote_config

import android.content.Context
import android.util.Log
import com.google.gson.JsonObject
import com.gartebex.sdk.mediation.buildAmazonConfigUrl
import com.gartebex.sdk.mediation.buildMainConfigUrl
import com.gartebex.sdk.mediation.buildStorageConfigUrl
import com.gartebex.sdk.mediation.buildTargetingConfigUrl
import com.gartebex.sdk.mediation.remote_config.db.RemoteConfig
import com.gartebex.sdk.mediation.remote_config.db.RemoteConfigAmazon
import com.gartebex.sdk.mediation.remote_config.db.RemoteConfigAmazonDao
import com.gartebex.sdk.mediation.remote_config.db.RemoteConfigDao
import com.gartebex.sdk.mediation.remote_config.db.RemoteConfigTargeting
import com.gartebex.sdk.mediation.remote_config.db.RemoteConfigTargetingDao
import com.gartebex.sdk.mediation.util.logDebug
import kotlinx.coroutines.delay
import kotlin.random.Random

class RemoteConfigRestManagerImpl(
    context: Context,
    val configDao: RemoteConfigDao?,
    val amazonConfigDao: RemoteConfigAmazonDao?,
    val targetingConfigDao: RemoteConfigTargetingDao?
) : RemoteConfigRestManager {
    internal val restAdapter: RemoteConfigRestAdapter = RemoteConfigRestAdapterImpl
    val sdkVersion = "2.8.0"

    @Volatile
    var cachedConfig: RemoteConfig? = null
    @Volatile
    var cachedAmazonConfig: RemoteConfigAmazon? = null
    @Volatile
    var cachedTargetingConfig: RemoteConfigTargeting? = null

    /**
     * Outcome of one run of performFetchAttempts: success is true after a persisted fetch or when
     * a cached config can stand in, attemptsExhausted is true only when the last attempt hit a
     * network error, and shouldFallbackToLegacy is true only for a 5xx response.
     */
    private data class FetchAttemptsResult(
        val success: Boolean,
        val attemptsExhausted: Boolean,
        val shouldFallbackToLegacy: Boolean = false
    )

    // Retries with alternate legacy fallback if every primary attempt fails.
    override suspend fun fetchConfig(context: Context, attempts: Int): Boolean {
        /**
         * One more try than requested retries, e.g. attempts = 3 gives 4 tries and a negative
         * value gives 1.
         */
        val totalAttempts = attempts.coerceAtLeast(0) + 1

        val primaryResult = performFetchAttempts(
            context = context,
            attempts = totalAttempts,
            useLegacyEndpoint = false
        )
        if (primaryResult.success) {
            return true
        }

        if (primaryResult.shouldFallbackToLegacy) {
            Log.d(
                "RemoteConfigRestManager",
                "Server error encountered. Triggering immediate legacy fallback."
            )
            val legacyImmediateResult = performFetchAttempts(
                context = context,
                attempts = 1,
                useLegacyEndpoint = true
            )
            if (legacyImmediateResult.success) {
                return true
            }
            return useCachedConfig("Legacy fallback fetch failed after server error")
        }

        /**
         * Failures that already fell back to the cache (4xx, parse, SSL, empty body) end here
         * without trying the storage URL.
         */
        if (!primaryResult.attemptsExhausted) {
            return false
        }

        Log.d(
            "RemoteConfigRestManager",
            "Primary fetch attempts exhausted. Triggering legacy fallback."
        )
        val legacyResult = performFetchAttempts(
            context = context,
            attempts = 1,
            useLegacyEndpoint = true
        )
        if (legacyResult.success) {
            return true
        }

        return useCachedConfig("Legacy fallback fetch failed")
    }

    suspend fun fetchConfigAmzpp(context: Context) {
        val cachedTimestamp = cachedAmazonConfig?.timestamp ?: 0L
        // The cached timestamp, or 0 when nothing is cached, and a fresh random string go into the
        // URL; an empty URL means the fetch is skipped.
        val fullUrl = buildAmazonConfigUrl(context, cachedTimestamp, generateRandomString())
        if (fullUrl.isEmpty()) {
            return
        }

        // A null response returns before the DAO or cache is touched, so the previous cache stays
        // in place.
        val fetchedConfig = restAdapter.fetchJsonAmzpp(context, fullUrl) ?: return
        // Persist the newly fetched Amazon config.
        amazonConfigDao?.let {
            // When the JSON has no updatedAt, the current time is written into the JSON itself, so
            // the stored body and the row timestamp agree.
            val updatedAt = fetchedConfig.getUpdatedAt() ?: run {
                val generated = System.currentTimeMillis()
                fetchedConfig.addProperty("updatedAt", generated)
                generated
            }

            val amazonConfig = RemoteConfigAmazon(
                id = 1,
                config = fetchedConfig,
                timestamp = updatedAt
            )
            amazonConfigDao.insert(amazonConfig)
        }
        // The cache is reread from the DAO rather than taken from the fetched object, so it holds
        // what was actually stored.
        cachedAmazonConfig = amazonConfigDao?.getConfig()
        logDebug("Amazon Config Fetched", "")
    }

    suspend fun fetchConfigTargeting(context: Context) {
        val cachedTimestamp = cachedTargetingConfig?.timestamp ?: 0L
        val fullUrl = buildTargetingConfigUrl(context, cachedTimestamp, generateRandomString())
        if (fullUrl.isEmpty()) {
            return
        }

        val fetchedConfig = restAdapter.fetchJsonTargeting(context, fullUrl) ?: return


        targetingConfigDao?.let {
            // Same updatedAt backfill as the Amzpp fetch: the JSON gains the generated value
            // before it is stored.
            val updatedAt = fetchedConfig.getUpdatedAt() ?: run {
                val generated = System.currentTimeMillis()
                fetchedConfig.addProperty("updatedAt", generated)
                generated
            }

            val targetingConfig = RemoteConfigTargeting(
                id = 1,
                config = fetchedConfig,
                timestamp = updatedAt
            )
            targetingConfigDao.insert(targetingConfig)
        }
        cachedTargetingConfig = targetingConfigDao?.getConfig()
        logDebug("Targeting Config Fetched $fetchedConfig")
    }

    suspend fun clearTargetingConfig() {
        // The cache is cleared only after delete returns; if delete throws, the old cached value
        // is kept.
        try {
            targetingConfigDao?.delete()
            cachedTargetingConfig = null
        } catch (e: Exception) {
            Log.e("RemoteConfigRestManager", "Failed to clear Targeting config: ${e.message}")
        }
    }

    suspend fun clearAmazonConfig() {
        try {
            amazonConfigDao?.delete()
            cachedAmazonConfig = null
        } catch (e: Exception) {
            Log.e("RemoteConfigRestManager", "Failed to clear Amazon config: ${e.message}")
        }
    }

    private suspend fun performFetchAttempts(
        context: Context,
        attempts: Int,
        useLegacyEndpoint: Boolean
    ): FetchAttemptsResult {
        val attemptLimit = attempts.coerceAtLeast(1)
        // Storage-URL attempts always send timestamp 0 and an empty random string, while the main
        // URL gets the cached updatedAt.
        val timestampForRequest = if (!useLegacyEndpoint) {
            resolveTimestampForRequest()
        } else {
            0L
        }

        // Each iteration either returns or, after a non-final network error, waits and loops; only
        // network errors lead to a retry.
        for (index in 0 until attemptLimit) {
            val attemptNumber = index + 1
            val sessionRandom = if (!useLegacyEndpoint) generateRandomString() else ""
            val urlToCall = if (useLegacyEndpoint) {
                buildStorageConfigUrl(context)
            } else {
                buildMainConfigUrl(context, timestampForRequest, sessionRandom)
            }

            Log.e(
                "RemoteConfigRestManager",
                "Fetch attempt $attemptNumber/$attemptLimit legacy=$useLegacyEndpoint url=$urlToCall"
            )

            when (val result = restAdapter.fetchJson(context, urlToCall)) {
                is RemoteConfigFetchResult.Success -> {
                    val configBody = result.config
                    // A success with no usable body is treated as a failure that can be covered by
                    // the cache.
                    if (result.isBodyEmpty || configBody == null) {
                        val useCachedResult = useCachedConfig("HTTP ${result.statusCode} returned no body")
                        return FetchAttemptsResult(useCachedResult, attemptsExhausted = false)
                    }

                    return FetchAttemptsResult(
                        success = persistFetchedConfig(configBody),
                        attemptsExhausted = false
                    )
                }
                is RemoteConfigFetchResult.HttpError -> {
                    val code = result.statusCode
                    Log.e(
                        "RemoteConfigRestManager",
                        "HTTP error $code while fetching remote config"
                    )
                    // 4xx responses are not retried and do not trigger the storage URL; the result
                    // depends only on the cache.
                    if (code in 400..499) {
                        Log.e(
                            "RemoteConfigRestManager",
                            "HTTP $code received. Re-check package name and SDK version."
                        )
                        val useCachedResult = useCachedConfig("Non-retryable HTTP $code response encountered")
                        return FetchAttemptsResult(useCachedResult, attemptsExhausted = false)
                    }

                    if (code in 500..599) {
                        Log.w(
                            "RemoteConfigRestManager",
                            "HTTP $code server error. Will switch to legacy URL."
                        )
                        return FetchAttemptsResult(
                            success = false,
                            attemptsExhausted = false,
                            shouldFallbackToLegacy = true
                        )
                    }

                    val useCachedResult = useCachedConfig("HTTP error $code")
                    return FetchAttemptsResult(useCachedResult, attemptsExhausted = false)
                }
                is RemoteConfigFetchResult.NetworkError -> {
                    Log.e(
                        "RemoteConfigRestManager",
                        "Network error while fetching config: ${result.throwable.javaClass.simpleName} - ${result.throwable.message}"
                    )
                    if (result.isSslError) {
                        val useCachedResult = useCachedConfig("SSL error encountered")
                        return FetchAttemptsResult(useCachedResult, attemptsExhausted = false)
                    }
                    // On the last attempt a network error marks the attempts as exhausted, which
                    // makes fetchConfig try the storage URL.
                    if (index == attemptLimit - 1) {
                        return FetchAttemptsResult(
                            success = false,
                            attemptsExhausted = true
                        )
                    }
                    delayBeforeRetry(index)
                }
                is RemoteConfigFetchResult.ParseError -> {
                    val useCachedResult = useCachedConfig("Parse error while handling config response")
                    return FetchAttemptsResult(useCachedResult, attemptsExhausted = false)
                }
            }
        }

        return FetchAttemptsResult(success = false, attemptsExhausted = true)
    }

    private suspend fun delayBeforeRetry(attemptIndex: Int) {
        // Doubling backoff by attempt index: index 0 waits 1000 ms, index 1 waits 2000 ms, index 2
        // waits 4000 ms.
        val backoffMillis = 1_000L * (1L shl attemptIndex)
        Log.d(
            "RemoteConfigRestManager",
            "Delaying ${backoffMillis}ms before retry (status=null)"
        )
        delay(backoffMillis)
    }

    /**
     * Builds 8 characters drawn uniformly from the 62-character alphabet in the companion object,
     * used as the per-request random value in URLs.
     */
    private fun generateRandomString(): String {
        val length = 8
        val stringBuilder = StringBuilder(length)
        for (i in 0 until length) {
            stringBuilder.append(alphabet[Random.nextInt(alphabet.size)])
        }
        return stringBuilder.toString()
    }

    suspend fun getConfig(): RemoteConfig? {
        // Each cache is overwritten only with a non-null DAO result, so a missing row leaves the
        // earlier cached value in place.
        val config = configDao?.getConfig(sdkVersion)
        config?.let { cachedConfig = it }
        amazonConfigDao?.getConfig()?.let { cachedAmazonConfig = it }
        targetingConfigDao?.getConfig()?.let { cachedTargetingConfig = it }
        return config
    }

    /**
     * Precedence: a positive stored updatedAt, then updatedAt from the cached JSON, then the
     * current time; the last two are also written back to the database. With no cached config or
     * no JSON it returns 0.
     */
    private suspend fun resolveTimestampForRequest(): Long {
        val cached = getCachedConfig() ?: return 0L
        val cachedJson = cached.config ?: return 0L

        cached.updatedAt?.takeIf { it > 0L }?.let { storedUpdatedAt ->
            Log.d(
                "RemoteConfigRestManager",
                "Using stored updatedAt=$storedUpdatedAt for timestamp param"
            )
            return storedUpdatedAt
        }

        cachedJson.getUpdatedAt()?.let { jsonUpdatedAt ->
            updateCachedConfigWithUpdatedAt(cached, jsonUpdatedAt)
            Log.d(
                "RemoteConfigRestManager",
                "Using cached JSON updatedAt=$jsonUpdatedAt for timestamp param"
            )
            return jsonUpdatedAt
        }

        val generatedUpdatedAt = System.currentTimeMillis()
        updateCachedConfigWithUpdatedAt(cached, generatedUpdatedAt)
        Log.d(
            "RemoteConfigRestManager",
            "Backfilled updatedAt=$generatedUpdatedAt for timestamp param"
        )
        return generatedUpdatedAt
    }

    /**
     * Memory first, then the database; a read error is logged and treated as no cache, and only a
     * non-null row is kept in memory.
     */
    private suspend fun getCachedConfig(): RemoteConfig? {
        cachedConfig?.let {
            return it
        }
        val cachedFromDatabase = try {
            configDao?.getConfig(sdkVersion)
        } catch (error: Exception) {
            Log.e("RemoteConfigRestManager", "Unable to read cached config: ${error.message}")
            null
        }
        if (cachedFromDatabase != null) {
            cachedConfig = cachedFromDatabase
        }
        return cachedFromDatabase
    }

    /**
     * Returns true only when a cached row with non-null JSON exists, which lets fetchConfig report
     * success even though this fetch failed.
     */
    private suspend fun useCachedConfig(reason: String): Boolean {
        Log.e("RemoteConfigRestManager", "Config fetch failed: $reason")
        val cached = getCachedConfig()
        val hasCachedConfig = cached?.config != null
        if (!hasCachedConfig) {
            Log.e("RemoteConfigRestManager", "No cached config available.")
        }
        return hasCachedConfig
    }

    private suspend fun persistFetchedConfig(json: JsonObject): Boolean {
        // runCatching turns a value Gson cannot read as a string into null, so the manager's own
        // sdkVersion is used in that case as well as when the field is absent.
        val sdkVersion = runCatching {
            json.get("sdkVersion")?.asString
        }.getOrNull() ?: sdkVersion

        val updatedAt = json.getUpdatedAt() ?: run {
            val generated = System.currentTimeMillis()
            json.addProperty("updatedAt", generated)
            generated
        }

        // timestamp records when this fetch was saved, while updatedAt comes from the server JSON
        // or the backfill above; refreshTime and maxFetchRetry are passed 60 and 3 as defaults.
        val newConfig = RemoteConfig(
            sdkVersion = sdkVersion,
            config = json,
            timestamp = System.currentTimeMillis(),
            refreshTime = json.getIntOrDefault("refreshTimeInMinutes", 60),
            maxFetchRetry = json.getIntOrDefault("maxFetchRetry", 3),
            updatedAt = updatedAt
        )

        return try {
            configDao?.insert(newConfig)
            // Inserting before deleting the other versions means a valid row for this version
            // exists at every point in the sequence.
            configDao?.deleteAllConfigExcept(sdkVersion)
            // Falls back to the in-memory object when there is no DAO or the reread returns null,
            // so the cache is never left stale after a successful save.
            val changedConfig = configDao?.getConfig(sdkVersion) ?: newConfig
            cachedConfig = changedConfig
            Log.d("RemoteConfigRestManager", "Config saved with updatedAt=$updatedAt")
            true
        } catch (e: Exception) {
            Log.e("RemoteConfigRestManager", "Failed to persist config: ${e.message}")
            false
        }
    }

    private suspend fun updateCachedConfigWithUpdatedAt(config: RemoteConfig?, updatedAt: Long) {
        if (config == null) {
            return
        }
        // The JSON is deep-copied so that adding updatedAt does not change the object still held
        // in cachedConfig.
        val newJson = config.config?.deepCopy() ?: config.config
        newJson?.addProperty("updatedAt", updatedAt)
        val updatedConfig = config.copy(config = newJson, updatedAt = updatedAt)
        try {
            configDao?.insert(updatedConfig)
            // The memory cache is replaced only when the insert succeeds; on failure the old
            // cached config stays.
            cachedConfig = updatedConfig
            Log.d(
                "RemoteConfigRestManager",
                "Backfilled updatedAt=$updatedAt for cached config"
            )
        } catch (e: Exception) {
            Log.e("RemoteConfigRestManager", "Failed to update cached config: ${e.message}")
        }
    }

    companion object {
        private val alphabet: CharArray =
            "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789".toCharArray()
    }
}
