/*
 * Declares suspend calls that fetch one ad or several as a Result, and a call that sends a tracker
 * URL.
 */
package com.gartebex.sdk.mediation.gartebex

interface GarteBexRestManager {
    suspend fun getAd(params: Map<String, Any>): Result<Ad>
    suspend fun getAds(params: Map<String, Any>): Result<List<Ad>>
    fun sendTracker(url: String)
}
