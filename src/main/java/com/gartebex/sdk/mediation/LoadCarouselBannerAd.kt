/*
 * Suspends until an adapter finishes loading a carousel banner ad and returns its AdResult. It
 * logs the adapter request first, then hands the continuation to a callback that the manager
 * builds with AdType.CAROUSEL_BANNER.
 */
package com.gartebex.sdk.mediation

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun loadCarouselBannerAd(
    price: Double,
    floorPrice: Double,
    requestConfiguration: AdRequestConfiguration,
    adapter: Adapter,
    manager : GarteBexMediationManager,
    mediationAdConfiguration: MediationAdConfiguration
): AdResult<CacheEntry> =
    suspendCancellableCoroutine { continuation ->
        AdLogger.logEvent(mediationAdConfiguration.reqId,EventType.AD_REQUEST_ADAPTER,
            AdType.CAROUSEL_BANNER, mediationAdConfiguration.placement.id,
            mediationAdConfiguration.adUnitId, mediationAdConfiguration.sdk_name)
        // Cancelling the caller's coroutine ends the wait, but no cancellation handler is
        // registered, so the adapter load keeps running.
        adapter.loadCarouselBannerAd(
            mediationAdConfiguration,
            manager.createAdLoadCallback(
                price, floorPrice, requestConfiguration, AdType.CAROUSEL_BANNER,
                mediationAdConfiguration, continuation
            )
        )
    }
