package com.gartebex.sdk.mediation

/**
 * Internal callbacks for when cache contents are updated or cleared.
 */
internal interface AdsCacheEventListener {
    fun onCacheUpdated()
    fun onCacheCleared()
}
