/*
 * Retrofit endpoints whose full URL is passed per call through @Url, so one service can post event
 * batches and fire tracker GETs to any host.
 */
package com.gartebex.sdk.mediation.analytics

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

internal interface AnalyticsApiService {
    @POST
    suspend fun uploadEvents(@Url url: String, @Body events: List<Event?>): Response<ResponseBody>

    @GET
    suspend fun sendTracker(@Url url: String): Response<ResponseBody>
}
