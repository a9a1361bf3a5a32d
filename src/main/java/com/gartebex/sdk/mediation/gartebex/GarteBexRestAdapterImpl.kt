package com.gartebex.sdk.mediation.gartebex

import com.gartebex.sdk.mediation.GarteBex
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GarteBexRestAdapterImpl : GarteBexRestAdapter {

    companion object {
        /**
         * Read once when the companion initialises, so later configuration changes are not picked
         * up; falls back when the configuration or URL is absent.
         */
        private val endpointUrl get() =
            GarteBex.adConfigurationProvider?.getAdConfiguration()?.config?.garteBexEndPointUrl
                ?: "https://adserver.example/"

        /**
         * Built on first use and shared by every caller.
         */
        internal val apiService: GarteBexApiService by lazy {
            createApiService()
        }

        private fun createApiService(): GarteBexApiService {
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
