/*
 * Fetches ads through the shared REST service and turns each HTTP response into a Success or
 * Failure result. getAd and getAds send the same request and differ only in how much of the parsed
 * list they return. Tracking URLs in each ad are URL-decoded before they are handed on. Tracker
 * URLs are passed to the analytics manager.
 */
package com.gartebex.sdk.mediation.gartebex

import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.analytics.AnalyticsRestManager
import com.gartebex.sdk.mediation.analytics.AnalyticsRestManagerImpl
import java.net.URLDecoder
import retrofit2.Response

internal class AdRestManagerImpl(analyticsRestManager: AnalyticsRestManagerImpl) : GarteBexRestManager {

    private val analyticsRestManager: AnalyticsRestManager = analyticsRestManager

    companion object {
        /**
         * Builds a new Tracking with every click, impression and viewImpression URL URL-decoded as
         * UTF-8, so "%3D" becomes "=" and "+" becomes a space. Null lists stay null.
         */
        private fun decodeTracking(tracking: Tracking?): Tracking? {
            if (tracking == null) return null
            return Tracking(
                click = tracking.click?.map { URLDecoder.decode(it, "UTF-8") },
                impression = tracking.impression?.map { URLDecoder.decode(it, "UTF-8") },
                viewImpression = tracking.viewImpression?.map { URLDecoder.decode(it, "UTF-8") }
            )
        }

        /**
         * Turns every outcome into a Result and never throws, because any exception while reading
         * the response becomes error 500.
         */
        private fun parseResponse(response: Response<AdResponse>?): Result<List<Ad>> {
            return try {
                when {
                    // A null response, such as one from a failed call, is reported as error 510.
                    response == null -> Failure(AdError(510, "Network connection error"))
                    response.isSuccessful -> {
                        val body = response.body()
                        if (body == null) {
                            Failure(AdError(response.code(), "Request failed with code: ${response.code()}"))
                        } else if (body.success) {
                            // A successful body with an empty ads list is reported as "No fill"
                            // (code 3). This guarantees that every Success carries at least one
                            // ad.
                            if (body.ads.isEmpty()) Failure(AdError(3, "No fill"))
                            else Success(body.ads.map { ad -> ad.copy(tracking = decodeTracking(ad.tracking)) })
                        } else {
                            // When the server reports failure but gives no error details, the
                            // result falls back to code 0 and "Request failed".
                            val code = body.error?.code ?: 0
                            val message = body.error?.message ?: "Request failed"
                            Failure(AdError(code, message))
                        }
                    }
                    else -> Failure(AdError(response.code(), "Request failed with code: ${response.code()}"))
                }
            } catch (e: Exception) {
                Failure(AdError(500, "Error processing response: ${e.message}"))
            }
        }
    }

    override suspend fun getAd(params: Map<String, Any>): Result<Ad> {
        val response = suspendSafeExecute {
            GarteBexRestAdapterImpl.apiService.getAd(params.toMutableMap())
        }
        // Taking index 0 is safe because parseResponse only succeeds with a non-empty list.
        return when (val parseResult = parseResponse(response)) {
            is Success -> Success(parseResult.data[0])
            is Failure -> Failure(parseResult.error)
        }
    }

    override suspend fun getAds(params: Map<String, Any>): Result<List<Ad>> {
        val response = suspendSafeExecute {
            GarteBexRestAdapterImpl.apiService.getAd(params.toMutableMap())
        }
        return parseResponse(response)
    }
    
    /**
     * Sends the URL as given to the analytics manager, with no decoding here.
     */
    override fun sendTracker(url: String) {
        analyticsRestManager.recordTrackers(url)
    }

}
