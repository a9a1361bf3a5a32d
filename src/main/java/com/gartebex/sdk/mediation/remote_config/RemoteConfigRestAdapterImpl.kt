/*
 * Fetches a remote config over HTTP and turns the response body into a JsonObject through
 * EncryptionUtil.decodeRemoteConfig, after a call to EncryptionUtils.validateContext. Every call
 * on this singleton goes through one lazily built Retrofit service. fetchJson reports each outcome
 * as a RemoteConfigFetchResult, keeping HTTP errors, empty bodies, decode failures and network
 * failures apart. fetchJsonAmzpp and fetchJsonTargeting take the same steps but return null on any
 * failure.
 */
package com.gartebex.sdk.mediation.remote_config

import android.content.Context
import android.util.Log
import com.google.gson.JsonObject
import com.gartebex.sdk.mediation.internal.EncryptionUtils
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLException
import okhttp3.OkHttpClient
import retrofit2.Retrofit

internal object RemoteConfigRestAdapterImpl : RemoteConfigRestAdapter {
    /**
     * Built on first use, so loading the object does no client setup; Kotlin's default lazy is
     * synchronized, so concurrent first calls share one instance.
     */
    private val service: RemoteConfigApiService by lazy {
        createService()
    }

    private fun createService(): RemoteConfigApiService {
        // Each timeout covers its own phase, so one request can take longer than 10 seconds in
        // total, for example a 9-second connect followed by a 9-second read.
        val client = OkHttpClient.Builder()
            .connectTimeout(10000L, TimeUnit.MILLISECONDS)
            .readTimeout(10000L, TimeUnit.MILLISECONDS)
            .writeTimeout(10000L, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(true)
            .build()

        return Retrofit.Builder()
            .baseUrl("https://storage.googleapis.com/")
            .client(client)
            .build()
            .create(RemoteConfigApiService::class.java)
    }

    override suspend fun fetchJson(context: Context, url: String): RemoteConfigFetchResult {
        return try {
            val response = service.fetchJsonFromUrl(url)
            // Read before the success check so that the HttpError, Success and ParseError results
            // below all carry the status code.
            val httpCode = response.code()

            if (!response.isSuccessful) {
                // The error body may be absent, in which case error is null and the result carries
                // no message.
                val error = response.errorBody()?.string()
                Log.e("RemoteConfigRestAdapter", "Failed to fetch JSON. code=$httpCode error=$error")
                return RemoteConfigFetchResult.HttpError(httpCode, error)
            }

            // A missing or empty body counts as success with isBodyEmpty set, not as an error.
            val encryptedData = response.body()?.string()
            if (encryptedData.isNullOrEmpty()) {
                Log.d("RemoteConfigRestAdapter", "Response body is empty for code=$httpCode")
                return RemoteConfigFetchResult.Success(httpCode, null, isBodyEmpty = true)
            }

            try {
                // Runs inside the inner try, so a failure here is reported like a decode failure:
                // as ParseError with the known HTTP code, not as a network error.
                EncryptionUtils.validateContext(context)
                val jsonObject = EncryptionUtil.decodeRemoteConfig(encryptedData)
                RemoteConfigFetchResult.Success(httpCode, jsonObject, isBodyEmpty = false)
            } catch (e: Exception) {
                Log.e("RemoteConfigRestAdapter", "Error decrypting or decompressing config: ${e.javaClass.simpleName} - ${e.message}")
                RemoteConfigFetchResult.ParseError(httpCode)
            }
        } catch (exception: SSLException) {
            Log.e("RemoteConfigRestAdapter", "SSL exception: ${exception.message}")
            RemoteConfigFetchResult.NetworkError(exception, isSslError = true)
        } catch (exception: SocketTimeoutException) {
            Log.e("RemoteConfigRestAdapter", "SocketTimeoutException: ${exception.message}")
            RemoteConfigFetchResult.NetworkError(exception)
        } catch (exception: UnknownHostException) {
            Log.e("RemoteConfigRestAdapter", "UnknownHostException: ${exception.message}")
            RemoteConfigFetchResult.NetworkError(exception)
        } catch (exception: ConnectException) {
            Log.e("RemoteConfigRestAdapter", "ConnectException: ${exception.message}")
            RemoteConfigFetchResult.NetworkError(exception)
        } catch (exception: IOException) {
            Log.e("RemoteConfigRestAdapter", "IOException: ${exception.message}")
            RemoteConfigFetchResult.NetworkError(exception)
        } catch (exception: Exception) {
            Log.e("RemoteConfigRestAdapter", "Unexpected exception during config fetch: ${exception.javaClass.simpleName} - ${exception.message}")
            // A null code marks a failure that no handler above matched, where no status code is
            // at hand.
            RemoteConfigFetchResult.ParseError(null)
        }
    }

    /**
     * Unlike fetchJson, this folds every failure (HTTP error, empty body, decode error or
     * exception) into null, so callers cannot tell them apart.
     */
    override suspend fun fetchJsonAmzpp(context: Context, url: String): JsonObject? {
        return try {
            val response = service.fetchJsonFromUrl(url)
            if (response.isSuccessful) {
                val encryptedData = response.body()?.string()
                if (encryptedData.isNullOrEmpty()) {
                    Log.e("RemoteConfigRestAdapter", "Response body is null")
                    return null
                }
                try {
                    EncryptionUtils.validateContext(context)
                    EncryptionUtil.decodeRemoteConfig(encryptedData)
                } catch (e: Exception) {
                    Log.d("RemoteConfigRestAdapter", "Error decrypting or decompressing config: ${e.message}")
                    null
                }
            } else {
                val error = response.errorBody()?.string()
                Log.e("RemoteConfigRestAdapter", "Failed to fetch JSON: $error")
                null
            }
        } catch (e: SocketTimeoutException) {
            Log.d("RemoteConfigRestAdapter", "SocketTimeoutException: ${e.message}")
            null
        } catch (e: Exception) {
            Log.d("RemoteConfigRestAdapter", "Exception: ${e.message}")
            null
        }
    }

    /**
     * Takes the same steps as fetchJsonAmzpp with identical logging, so a change made to only one
     * of them makes the two behave differently.
     */
    override suspend fun fetchJsonTargeting(context: Context, url: String): JsonObject? {
        return try {
            val response = service.fetchJsonFromUrl(url)
            if (response.isSuccessful) {
                val encryptedData = response.body()?.string()
                if (encryptedData.isNullOrEmpty()) {
                    Log.e("RemoteConfigRestAdapter", "Response body is null")
                    return null
                }
                try {
                    EncryptionUtils.validateContext(context)
                    EncryptionUtil.decodeRemoteConfig(encryptedData)
                } catch (e: Exception) {
                    Log.d("RemoteConfigRestAdapter", "Error decrypting or decompressing config: ${e.message}")
                    null
                }
            } else {
                val error = response.errorBody()?.string()
                Log.e("RemoteConfigRestAdapter", "Failed to fetch JSON: $error")
                null
            }
        } catch (e: SocketTimeoutException) {
            Log.d("RemoteConfigRestAdapter", "SocketTimeoutException: ${e.message}")
            null
        } catch (e: Exception) {
            Log.d("RemoteConfigRestAdapter", "Exception: ${e.message}")
            null
        }
    }
}
