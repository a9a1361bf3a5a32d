/*
 * Suspends until an adapter finishes loading a banner-video ad and returns the AdResult that
 * BannerVideoAdLoadCallback resumes with. Unlike the other loaders, this one builds its callback
 * directly instead of asking the manager, and its request log also carries the whole mediation
 * configuration.
 */
package com.gartebex.sdk.mediation

import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun loadBannerVideoAd(
    price: Double,
    floorPrice: Double,
    requestConfiguration: AdRequestConfiguration,
    adapter: Adapter,
    manager: GarteBexMediationManager,
    mediationAdConfiguration: MediationAdConfiguration
): AdResult<CacheEntry> =
    suspendCancellableCoroutine { continuation ->
        // Guards against resuming the continuation more than once
        val completed = AtomicBoolean(false)

        AdLogger.logEvent(
            mediationAdConfiguration.reqId,
            EventType.AD_REQUEST_ADAPTER,
            AdType.BANNER_VIDEO,
            mediationAdConfiguration.placement.id,
            mediationAdConfiguration.adUnitId,
            mediationAdConfiguration.sdk_name,
            configuration = mediationAdConfiguration
        )

        // A fresh flag for each call lets this load resume its own continuation at most once. No
        // cancellation handler is registered, so a cancelled caller does not stop the adapter.
        adapter.loadBannerVideoAd(
            mediationAdConfiguration,
            BannerVideoAdLoadCallback(
                completed, continuation,
                price, floorPrice,
                mediationAdConfiguration,
                requestConfiguration,
                manager
            )
        )
    }
