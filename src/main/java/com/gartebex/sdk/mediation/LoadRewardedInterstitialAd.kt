/*
 * Suspends a rewarded interstitial load until the adapter answers. It logs the adapter request,
 * then hands the adapter a RewardedInterstitialLoadCallback that resumes this coroutine with an
 * AdSuccess cache entry or an AdFailure.
 */
package com.gartebex.sdk.mediation

import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun loadRewardedInterstitialAd(
    floorPrice: Double,
    bidPrice: Double,
    requestConfig: AdRequestConfiguration,
    adapter: Adapter,
    manager: GarteBexMediationManager,
    adConfig: MediationAdConfiguration
): AdResult<CacheEntry> {

    AdLogger.logEvent(
        adConfig.reqId,
        EventType.AD_REQUEST_ADAPTER,
        AdType.REWARDED_INTERSTITIAL,
        adConfig.placement.id,
        adConfig.adUnitId,
        adConfig.sdk_name
    )

    // The coroutine stays suspended until the callback resumes it. floorPrice and bidPrice pass
    // straight through and become the cache entry's priorities.
    return suspendCancellableCoroutine { continuation ->
        adapter.loadRewardedInterstitialAd(
            adConfig, RewardedInterstitialLoadCallback(
                continuation = continuation,
                floorPrice = floorPrice,
                bidPrice = bidPrice,
                adConfig = adConfig,
                requestConfig = requestConfig,
                manager = manager)
        )
    }
}
