package com.gartebex.sdk.mediation.remote_config.db

/**
 * Access to the Amazon price config; implemented by the generated RemoteConfigAmazonDao_Impl.
 */
interface RemoteConfigAmazonDao {
    suspend fun insert(value: RemoteConfigAmazon)

    suspend fun getConfig(): RemoteConfigAmazon?

    suspend fun delete()
}
