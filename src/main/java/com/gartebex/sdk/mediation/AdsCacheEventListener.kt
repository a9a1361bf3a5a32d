package com.gartebex.sdk.mediation

/**
 * Callbacks for when an ad was cached for a placement, or could not be.
 */
interface AdsCacheEventListener {
    fun onAdCached()
    fun onAdCacheFailed(error: AdError)
}
