package com.gartebex.sdk.mediation.gartebex

import com.gartebex.sdk.mediation.GarteBex
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GarteBexRestAdapterImpl : GarteBexRestAdapter {

    companion object {
        /**
         * The endpoint of the configuration as loaded; falls back when the configuration or URL is
         * absent.
         */
        private val endpointUrl get() =
            GarteBex.adConfigurationProvider?.getAdConfiguration()?.config?.garteBexEndPointUrl
                ?: "https://adserver.example/"

        private var built: Pair<String, GarteBexApiService>? = null

        /**
         * Built on first use for the current endpoint and shared by every caller; rebuilt when the
         * loaded configuration names another endpoint.
         */
        internal val apiService: GarteBexApiService
            @Synchronized get() = endpointUrl.let { url ->
                built?.takeIf { it.first == url }?.second ?: createApiService(url).also { built = url to it }
            }

        private fun createApiService(endpointUrl: String): GarteBexApiService {
            val okHttpClientBuilder = OkHttpClient.Builder()

            val retrofit = Retrofit.Builder()
                .baseUrl(endpointUrl)
                .client(okHttpClientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build()

            return retrofit.create(GarteBexApiService::class.java)
        }
    }
}
