/*
 * Suspends the caller while an adapter loads a native reward ad and returns the AdResult that
 * NativeRewardAdCallback resumes it with. The adapter request is logged before the load starts.
 */
package com.gartebex.sdk.mediation

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun loadNativeRewardAd(
    bidPrice: Double,
    floorPrice: Double,
    requestConfiguration: AdRequestConfiguration,
    adapter: Adapter,
    manager: GarteBexMediationManager,
    configuration: MediationAdConfiguration
): AdResult<CacheEntry> = suspendCancellableCoroutine { continuation ->
    val adType = AdType.NATIVE_REWARD
    // adType is held in one local so that the request log and the callback's response, click and
    // impression events carry the same type.
    AdLogger.logEvent(
        reqId = configuration.reqId,
        eventType = EventType.AD_REQUEST_ADAPTER,
        adType = adType,
        placementId = configuration.placement.id,
        adUnitId = configuration.adUnitId,
        sdk = configuration.sdk_name
    )

    adapter.loadNativeRewardAd(
        configuration = configuration,
        callback = NativeRewardAdCallback(
            bidPrice = bidPrice,
            floorPrice = floorPrice,
            requestConfiguration = requestConfiguration,
            adType = adType,
            manager = manager,
            configuration = configuration,
            continuation = continuation
        )
    )
}
