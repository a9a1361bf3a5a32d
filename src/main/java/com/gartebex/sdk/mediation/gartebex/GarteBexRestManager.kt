package com.gartebex.sdk.mediation.gartebex

interface GarteBexRestManager {
    /**
     * A null result means no ad response was produced.
     */
    suspend fun getAd(params: Map<String, Any>): GarteBexResponse?
    suspend fun fetchAd(params: Map<String, Any>): GarteBexResponse?
    fun logError(message: String)
}
