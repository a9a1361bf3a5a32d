/*
 * Turns an adapter's callback-based video load into a suspending call that yields either a cache
 * entry or a failure. The adapter gets the configuration with the request's content URL set, then
 * answers through a callback object: failure resumes the caller with an error and logs an
 * ad-response event, success resumes with a cache entry built from the bid, floor price and
 * request.
 */
package com.gartebex.sdk.mediation

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The bid becomes the entry's SDK priority and the floor price its ad-type priority; the request
 * time is taken at the moment of success.
 */
internal suspend fun loadVideoAd(
    bid: Double,
    floorPrice: Double,
    request: AdRequestConfiguration,
    adapter: Adapter,
    garteBexMediationManager: GarteBexMediationManager,
    mediationAdConfiguration: MediationAdConfiguration,
): AdResult<CacheEntry> =
    suspendCancellableCoroutine { continuation ->
        mediationAdConfiguration.contentUrl = request.contentUrl
        adapter.loadVideoAd(
            mediationAdConfiguration,
            object : MediationAdLoadCallback<MediationVideoAd, MediationCallback> {
                override fun onFailure(adError: AdError?) {
                    // The adapter may report a playback failure after the load was answered; only
                    // a load still waiting is resumed with it.
                    if (continuation.isActive) continuation.resume(AdFailure(adError ?: AdError(3, "No fill")))
                    // Logging happens on every failure, including one that arrives after the load
                    // was answered, so late failures still reach the log.
                    AdLogger.logEvent(
                        reqId = mediationAdConfiguration.reqId,
                        eventType = EventType.AD_RESPONSE,
                        adType = AdType.VIDEO,
                        placementId = mediationAdConfiguration.placement.id,
                        adUnitId = mediationAdConfiguration.adUnitId,
                        sdk = mediationAdConfiguration.sdk_name,
                        extraParams = buildMap { put("errorLog", "$adError") },
                    )
                }

                override fun onSuccess(ad: MediationVideoAd): VideoAdListenerReceiver? {
                    // Success must be the adapter's first answer here, since there is no isActive
                    // check and resuming an already resumed continuation throws
                    // IllegalStateException.
                    continuation.resume(
                        AdSuccess(
                            CacheEntry(
                                sdkPriority = bid,
                                adTypePriority = floorPrice,
                                ad = ad,
                                requestTimeInMs = System.currentTimeMillis(),
                                adUnitId = mediationAdConfiguration.adUnitId,
                                placement = request.placement,
                                fromHeaderBiddingSdk = mediationAdConfiguration.isHeadersBinding,
                                customTargetingValues = request.customTargetingValues,
                            ),
                        ),
                    )
                    // Event forwarding is set up only when the manager holds a cache record for
                    // this request with a video events listener; otherwise null goes back to the
                    // adapter.
                    return garteBexMediationManager.placementCache[request]?.videoEventsListener?.let {
                        VideoAdListenerReceiver(
                            listener = it,
                            adClickedCallback = VideoAdClickAction(mediationAdConfiguration),
                            adImpressionCallback =
                            VideoAdImpressionAction(
                                garteBexMediationManager,
                                request,
                                mediationAdConfiguration,
                            ),
                            adRevenuePaidCallback = VideoAdRevenueLogger,
                        )
                    }
                }
            },
        )
    }
