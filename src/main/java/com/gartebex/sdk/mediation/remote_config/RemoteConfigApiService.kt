/*
 * Retrofit endpoint that GETs any absolute URL and returns the raw response, so callers can
 * inspect the status and body themselves.
 */
package com.gartebex.sdk.mediation.remote_config

import androidx.annotation.Keep
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

@Keep
internal interface RemoteConfigApiService {
	@GET
	suspend fun fetchJsonFromUrl(@Url url: String): Response<ResponseBody>
}
