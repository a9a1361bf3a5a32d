/*
 * Retrofit GET to v1/rapi that suspends, sends each map entry as a query parameter, and returns
 * the full Response so callers see the HTTP status along with the AdResponse body.
 */
package com.gartebex.sdk.mediation.gartebex

import androidx.annotation.Keep
import kotlin.jvm.JvmSuppressWildcards
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.QueryMap

@Keep
internal interface GarteBexApiService {

    @JvmSuppressWildcards
    @Headers("Content-Type: application/json")
    @GET("v1/rapi")
    suspend fun getAd(
        @QueryMap params: MutableMap<String, Any>
    ): Response<AdResponse>

}
