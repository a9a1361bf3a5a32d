/*
 * Fetches an ad from query parameters alone and returns a Retrofit response that may be null.
 */
package com.gartebex.sdk.mediation.gam

import androidx.annotation.Keep
import okhttp3.ResponseBody
import retrofit2.Response

@Keep
interface GAMAdRestAdapter {

    suspend fun fetchAd(params: Map<String, String>): Response<ResponseBody>?
}
