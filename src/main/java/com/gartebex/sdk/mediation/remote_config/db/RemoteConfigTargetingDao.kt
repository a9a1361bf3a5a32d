package com.gartebex.sdk.mediation.remote_config.db

/**
 * Access to the targeting config; implemented by the generated RemoteConfigTargetingDao_Impl.
 */
interface RemoteConfigTargetingDao {
    suspend fun insert(config: RemoteConfigTargeting)

    suspend fun getConfig(): RemoteConfigTargeting?

    suspend fun delete()
}
