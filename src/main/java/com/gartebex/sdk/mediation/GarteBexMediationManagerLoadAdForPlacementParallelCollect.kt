package com.gartebex.sdk.mediation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

/**
 * Processes the result of a parallel ad load request and determines whether
 * an ad should be shown (dispatched to UI).
 * @param result The result of a single parallel ad network call.
 */
internal suspend fun GarteBexMediationManager.collectParallelResult(
    result: AdSuccess<CacheEntry>,
    auctionCompletedSuccessfully: Ref.BooleanRef,
    listener: MediationAdListener,
    shouldStopDispatchingAds: Ref.BooleanRef,
    placement: Placement,
    placementId: String,
    requestConfiguration: AdRequestConfiguration,
    errorOnFailure: Boolean,
) {
    val cacheEntry: CacheEntry = result.value
    // A direct entry is dispatched only before the first success. After that, it falls through and
    // the check below skips it.
    if (isDirectCacheEntry(cacheEntry) && !auctionCompletedSuccessfully.element) {
        // direct cache entries are returned to the ui as soon as the first ad success is received
        withContext(Dispatchers.Main) {
            dispatchDirectAdLoadedEvent(
                cacheEntry,
                listener,
            )
        }
        // Both refs are shared across parallel results. Setting them here makes every later result
        // skip dispatch.
        auctionCompletedSuccessfully.element = true
        shouldStopDispatchingAds.element = true
        return
    }
    // Non-direct results are served from AdsCache, so stop when it holds no ad for this placement.
    if (!AdsCache.hasAd(null, placement, null, null, null)) return
    if (!auctionCompletedSuccessfully.element) {
        // only dispatch ad if success was not served already
        auctionCompletedSuccessfully.element = withContext(Dispatchers.Main) {
            dispatchAdLoadedEventFromAdsCache(
                requestConfiguration,
                listener = listener,
                placement = placement,
                auctionId = placementId,
                finalAttempt = errorOnFailure,
                isBackfill = true
            )
        }
        // The stop flag is set only when dispatch reports success, so after a failed dispatch
        // later results can still try.
        if (auctionCompletedSuccessfully.element) {
            shouldStopDispatchingAds.element = true
        }
    }
}
