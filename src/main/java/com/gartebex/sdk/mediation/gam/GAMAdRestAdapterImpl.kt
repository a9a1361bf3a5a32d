package com.gartebex.sdk.mediation.gam

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit

/**
 * Fetches GAM server-to-server ad strings from the ad server at [url]: by default Google's, or the
 * one the `gartebex.gamS2SUrl` system property names.
 */
internal object GAMAdRestAdapterImpl : GAMAdRestAdapter {
    private const val DEFAULT_URL = "https://securepubads.g.doubleclick.net/gampad/ads"

    val url: String get() = System.getProperty("gartebex.gamS2SUrl") ?: DEFAULT_URL

    private val apiService: GAMAdApiService by lazy {
        val client = OkHttpClient.Builder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
        Retrofit.Builder()
            // Every call takes the absolute @Url, so the base is never used.
            .baseUrl("http://localhost/")
            .client(client)
            .build()
            .create(GAMAdApiService::class.java)
    }

    override suspend fun fetchAd(params: Map<String, String>): Response<ResponseBody>? =
        apiService.fetchAd(url, params)
}
