/*
 * Retrofit GET to an absolute URL given per call, sending every map entry as a query parameter.
 */
package com.gartebex.sdk.mediation.gam

import androidx.annotation.Keep
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.QueryMap
import retrofit2.http.Url

@Keep
interface GAMAdApiService {

    @GET
    suspend fun fetchAd(
        @Url url: String,
        @QueryMap params: Map<String, String>
    ): Response<ResponseBody>?
}
