/*
 * Suspends the caller while an adapter loads a native custom-format ad, resuming only when the
 * NativeCustomFormatAdCallback given to the adapter calls back or the caller is cancelled. The
 * adapter request is logged first, so every load attempt is recorded even if no answer ever
 * arrives.
 */
package com.gartebex.sdk.mediation

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun loadNativeCustomFormatAd(
    bidPrice: Double,
    floorPrice: Double,
    requestConfiguration: AdRequestConfiguration,
    adapter: Adapter,
    manager: GarteBexMediationManager,
    configuration: MediationAdConfiguration
): AdResult<CacheEntry> = suspendCancellableCoroutine { continuation ->
    AdLogger.logEvent(
        reqId = configuration.reqId,
        eventType = EventType.AD_REQUEST_ADAPTER,
        adType = AdType.NATIVE_CUSTOM,
        placementId = configuration.placement.id,
        adUnitId = configuration.adUnitId,
        sdk = configuration.sdk_name
    )

    // Which AdResult the caller receives is decided by the callback, not here.
    adapter.loadNativeCustomFormatAd(
        configuration = configuration,
        callback = NativeCustomFormatAdCallback(
            continuation = continuation,
            bidPrice = bidPrice,
            floorPrice = floorPrice,
            configuration = configuration,
            requestConfiguration = requestConfiguration,
            manager = manager
        )
    )
}
