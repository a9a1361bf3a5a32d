package com.gartebex.sdk.mediation

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Helper function to load a rewarded ad through its adapter.
 * Wraps the adapter's loadRewardedAd method with suspending coroutine functionality.
 */
internal suspend fun loadRewardedAd(
    floorPrice: Double,
    bidPrice: Double,
    requestConfig: AdRequestConfiguration,
    adapter: Adapter,
    manager: GarteBexMediationManager,
    adConfig: MediationAdConfiguration
): AdResult<CacheEntry> {
    // Log adapter request start
    AdLogger.logEvent(
        adConfig.reqId,
        EventType.AD_REQUEST_ADAPTER,
        AdType.REWARDED,
        adConfig.placement.id,
        adConfig.adUnitId,
        adConfig.sdk_name
    )

    // Suspends until the adapter calls onSuccess or onFailure. Cancelling the caller completes the
    // continuation, and the callback then ignores any result that arrives later.
    return suspendCancellableCoroutine { continuation ->
        adapter.loadRewardedAd(
            adConfig,
            RewardedLoadCallback(
                continuation = continuation,
                floorPrice = floorPrice,
                bidPrice = bidPrice,
                adConfig = adConfig,
                requestConfig = requestConfig,
                manager = manager
            )
        )
    }
}
