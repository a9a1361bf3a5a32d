/*
 * Turns an adapter's callback-based app-open ad load into a suspending call that yields an
 * AdSuccess holding a CacheEntry or an AdFailure. Before the adapter starts, a request event
 * tagged UNIFIED_AOI is logged. The callback then resumes the coroutine and logs the response. On
 * success the callback builds a receiver from the placement entry's app-open listener, and that
 * receiver logs clicks and impressions and writes revenue to the debug log. Without such a
 * listener in the manager's placementCache, the callback returns null and these later events are
 * not logged here.
 */
package com.gartebex.sdk.mediation

import android.util.Log
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the adapter's callback answers, and failures are returned as values, never
 * thrown. The caller's revenue bounds are stored unchanged: revenueMin becomes sdkPriority and
 * revenueMax becomes adTypePriority, so 1.0 and 3.0 give 1.0 and 3.0.
 */
internal suspend fun loadUnifiedAoiAd(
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
            adType = AdType.UNIFIED_AOI,
            placementId = configuration.placement.id,
            adUnitId = configuration.adUnitId,
            sdk = configuration.sdk_name
        )
        // The request event is logged before this call so that it comes ahead of the response
        // event logged in either callback branch.
        adapter.loadUnifiedAoiAd(
            configuration,
            object : MediationAdLoadCallback<MediationAppOpenAd, MediationCallback> {

                // The result resumes the caller first, and only then is the response logged and
                // the event receiver built.
                override fun onSuccess(ad: MediationAppOpenAd): AppOpenAdListenerReceiver? {
                    // requestTimeInMs records when the ad was delivered. Targeting values and
                    // placement are taken from the request configuration, not from the mediation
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
                        adType = AdType.UNIFIED_AOI,
                        placementId = configuration.placement.id,
                        adUnitId = configuration.adUnitId,
                        sdk = configuration.sdk_name
                    )

                    // Uses the placement entry's appOpenEventsListener. Unlike the unified loader,
                    // an impression here only logs the event and does not call the manager's
                    // cacheAdAfterAdImpression.
                    return manager.placementCache[requestConfiguration]?.appOpenEventsListener?.let { listener ->
                        AppOpenAdListenerReceiver(
                            listener = listener,
                            onAdClicked = {
                                AdLogger.logEvent(
                                    reqId = configuration.reqId,
                                    eventType = EventType.AD_CLICKED,
                                    adType = AdType.UNIFIED_AOI,
                                    placementId = configuration.placement.id,
                                    adUnitId = configuration.adUnitId,
                                    sdk = configuration.sdk_name
                                )
                            },
                            onAdImpression = {
                                AdLogger.logEvent(
                                    reqId = configuration.reqId,
                                    eventType = EventType.AD_IMPRESSION,
                                    adType = AdType.UNIFIED_AOI,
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
                        adType = AdType.UNIFIED_AOI,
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
