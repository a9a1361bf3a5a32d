/*
 * Parses three JSON strings from a RemoteConfiguration into configuration objects with Gson,
 * building a new Gson instance on every call. Each getter catches any exception, logs its message
 * under the GarteBexSdk tag and returns null, so a parse failure never reaches the caller.
 */
package com.gartebex.sdk.mediation

import android.util.Log
import com.google.gson.Gson
import com.gartebex.sdk.mediation.amazon.PriceConfig

class AdConfigurationProviderImpl(private val remoteConfiguration: RemoteConfiguration) : AdConfigurationProvider {
    override fun getAdConfiguration(): AdConfiguration? {
        return try {
            // A null JSON string yields null here without any log entry.
            Gson().fromJson(remoteConfiguration.getConfigJson(), AdConfiguration::class.java)
        } catch (e: Exception) {
            Log.e("GarteBexSdk", "Exception : ${e.message}")
            null
        }
    }

    override fun getPriceConfig(): PriceConfig? {
        return try {
            Gson().fromJson(remoteConfiguration.getAmazonConfigJson(), PriceConfig::class.java)
        } catch (e: Exception) {
            Log.e("GarteBexSdk", "Exception : ${e.message}")
            null
        }
    }

    override fun getTargetingConfig(): TargetingConfig? {
        return try {
            Gson().fromJson(remoteConfiguration.getTargetingConfigJson(), TargetingConfig::class.java)
        } catch (e: Exception) {
            Log.e("GarteBexSdk", "Exception : ${e.message}")
            null
        }
    }

}
