/*
 * Wraps an adapter's callback-based unified ad load in a suspending call that returns either a
 * cache entry or a failure value. The request is logged, the adapter is started with an anonymous
 * callback, and the coroutine stays suspended until that callback answers. On success the loaded
 * ad is packed into a CacheEntry with the request's placement and targeting values. A listener
 * receiver is then handed back so the ad's later clicks, impressions and revenue reports get
 * logged. That receiver exists only while the manager's placementCache holds an entry with an ad
 * events listener for this request configuration.
 */
package com.gartebex.sdk.mediation

import android.util.Log
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the adapter reports success or failure, and a failure comes back as an AdFailure
 * value rather than an exception. revenueMin and revenueMax become the entry's priorities, so with
 * 0.5 and 2.0 the entry gets sdkPriority 0.5 and adTypePriority 2.0.
 */
internal suspend fun loadUnifiedAd(
    revenueMin: Double,
    revenueMax: Double,
    requestConfiguration: AdRequestConfiguration,
    adapter: Adapter,
    manager: GarteBexMediationManager,
    configuration: MediationAdConfiguration
): AdResult<CacheEntry> {
    return suspendCancellableCoroutine { continuation ->
        AdLogger.logEvent(
            reqId = configuration.reqId,
            eventType = EventType.AD_REQUEST_ADAPTER,
            adType = AdType.UNIFIED,
            placementId = configuration.placement.id,
            adUnitId = configuration.adUnitId,
            sdk = configuration.sdk_name
        )
        // The request event is logged before the adapter is called, so it always precedes any
        // response event that the callback logs.
        adapter.loadUnifiedAd(
            configuration,
            object : MediationAdLoadCallback<MediationUnifiedAd, MediationCallback> {

                // Returns the receiver that ties the ad's click, impression and revenue reports to
                // logging, or null when there is no listener to attach it to.
                override fun onSuccess(ad: MediationUnifiedAd): AdListenerReceiver? {
                    // The timestamp is taken when the ad arrives, not when the request began.
                    // Placement and targeting values come from the request configuration, while
                    // the ad unit and the header-bidding flag come from the mediation
                    // configuration.
                    continuation.resumeWith(
                        Result.success(
                            AdSuccess(
                                CacheEntry(
                                    sdkPriority = revenueMin,
                                    adTypePriority = revenueMax,
                                    ad = ad,
                                    requestTimeInMs = System.currentTimeMillis(),
                                    adUnitId = configuration.adUnitId,
                                    placement = requestConfiguration.placement,
                                    fromHeaderBiddingSdk = configuration.isHeadersBinding,
                                    customTargetingValues = requestConfiguration.customTargetingValues,
                                )
                            )
                        )
                    )
                    AdLogger.logEvent(
                        reqId = configuration.reqId,
                        eventType = EventType.AD_RESPONSE,
                        adType = AdType.UNIFIED,
                        placementId = configuration.placement.id,
                        adUnitId = configuration.adUnitId,
                        sdk = configuration.sdk_name
                    )

                    // The placement entry is looked up by the whole request configuration. If that
                    // entry or its adEventsListener is missing, null is returned and no click or
                    // impression logging is attached. On an impression, the manager's
                    // cacheAdAfterAdImpression runs before the impression event is logged.
                    return manager.placementCache[requestConfiguration]?.adEventsListener?.let { listener ->
                        AdListenerReceiver(
                            listener = listener,
                            onAdClicked = {
                                AdLogger.logEvent(
                                    reqId = configuration.reqId,
                                    eventType = EventType.AD_CLICKED,
                                    adType = AdType.UNIFIED,
                                    placementId = configuration.placement.id,
                                    adUnitId = configuration.adUnitId,
                                    sdk = configuration.sdk_name
                                )
                            },
                            onAdImpression = {
                                manager.cacheAdAfterAdImpression(
                                    requestConfiguration,
                                    configuration.sdk_name
                                )
                                AdLogger.logEvent(
                                    reqId = configuration.reqId,
                                    eventType = EventType.AD_IMPRESSION,
                                    adType = AdType.UNIFIED,
                                    placementId = configuration.placement.id,
                                    adUnitId = configuration.adUnitId,
                                    sdk = configuration.sdk_name
                                )
                            },
                            onAdRevenuePaid = { revenue, _, _, _, _ ->
                                Log.d("GarteBexMediationManager", "revenue $revenue")
                            }
                        )
                    }
                }

                override fun onFailure(error: AdError?) {
                    // A null error resumes the coroutine as no fill, and a failure after the load
                    // was answered (a refresh failure) resumes nothing. The failure event is logged
                    // in each case, and a null error is recorded as the text "null".
                    if (continuation.isActive) continuation.resumeWith(Result.success(AdFailure(error ?: AdError(3, "No fill"))))
                    AdLogger.logEvent(
                        reqId = configuration.reqId,
                        eventType = EventType.AD_RESPONSE,
                        adType = AdType.UNIFIED,
                        placementId = configuration.placement.id,
                        adUnitId = configuration.adUnitId,
                        sdk = configuration.sdk_name,
                        extraParams = buildMap { put("errorLog", error.toString()) }
                    )
                }
            }
        )
    }
}
