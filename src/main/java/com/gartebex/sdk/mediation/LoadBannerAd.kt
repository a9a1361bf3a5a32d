/*
 * Suspends until an adapter finishes loading a banner ad and returns its AdResult. It logs the
 * adapter request first, then hands the continuation to a callback built by the manager, and that
 * callback is what must resume it.
 */
package com.gartebex.sdk.mediation

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun loadBannerAd(
    price: Double,
    floorPrice: Double,
    requestConfiguration: AdRequestConfiguration,
    adapter: Adapter,
    manager : GarteBexMediationManager,
    mediationAdConfiguration: MediationAdConfiguration
): AdResult<CacheEntry> =
    suspendCancellableCoroutine { continuation ->
        AdLogger.logEvent(mediationAdConfiguration.reqId,EventType.AD_REQUEST_ADAPTER,AdType.BANNER,
            mediationAdConfiguration.placement.id, mediationAdConfiguration.adUnitId,
            mediationAdConfiguration.sdk_name)
        // Cancelling the caller's coroutine ends the wait, but no cancellation handler is
        // registered, so the adapter load itself is left running.
        adapter.loadBannerAd(
            mediationAdConfiguration,
            manager.createAdLoadCallback(
                price, floorPrice, requestConfiguration, AdType.BANNER,
                mediationAdConfiguration, continuation
            )
        )
    }
