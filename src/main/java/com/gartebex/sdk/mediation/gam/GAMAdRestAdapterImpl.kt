package com.gartebex.sdk.mediation.gam

import com.gartebex.sdk.mediation.absoluteUrlService
import okhttp3.ResponseBody
import retrofit2.Response

/**
 * Fetches GAM server-to-server ad strings from the ad server at [url]: by default Google's, or the
 * one the `gartebex.gamS2SUrl` system property names.
 */
internal object GAMAdRestAdapterImpl : GAMAdRestAdapter {
    private const val DEFAULT_URL = "https://securepubads.g.doubleclick.net/gampad/ads"

    val url: String get() = System.getProperty("gartebex.gamS2SUrl") ?: DEFAULT_URL

    private val apiService: GAMAdApiService by lazy { absoluteUrlService() }

    override suspend fun fetchAd(params: Map<String, String>): Response<ResponseBody>? =
        apiService.fetchAd(url, params)
}
