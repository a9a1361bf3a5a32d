package com.gartebex.sdk.mediation.remote_config.db

/**
 * Access to the main config rows; implemented by the generated RemoteConfigDao_Impl.
 */
interface RemoteConfigDao {
    suspend fun insert(value: RemoteConfig)

    suspend fun getConfig(sdkVersion: String): RemoteConfig?

    suspend fun deleteAllConfigExcept(sdkVersion: String)
}
