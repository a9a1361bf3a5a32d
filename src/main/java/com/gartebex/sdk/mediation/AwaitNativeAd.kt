/*
 * Loads one native ad through a mediation adapter and suspends until the adapter's load callback
 * answers, returning AdSuccess with a CacheEntry or AdFailure. Each stage is logged through
 * AdLogger under AdType.NATIVE: the adapter request before loading, then the response. On success
 * the adapter receives an AdListenerReceiver built around the manager's adEventsListener for this
 * request. Its click and impression lambdas also log the ad's headline and body.
 */
package com.gartebex.sdk.mediation

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * price and floorPrice pass unchanged into the CacheEntry. requestConfiguration fills the entry's
 * placement and targeting values and keys the listener lookup in manager.placementCache.
 */
internal suspend fun awaitNativeAd(
    adConfiguration: MediationAdConfiguration,
    adapter: Adapter,
    price: Double,
    floorPrice: Double,
    requestConfiguration: AdRequestConfiguration,
    manager: GarteBexMediationManager,
): AdResult<CacheEntry> {
    // The request event is written before loadNativeAd is called, so it precedes any response
    // event for the same reqId.
    return suspendCancellableCoroutine { continuation ->
        AdLogger.logEvent(
            adConfiguration.reqId,
            EventType.AD_REQUEST_ADAPTER,
            AdType.NATIVE,
            adConfiguration.placement.id,
            adConfiguration.adUnitId,
            adConfiguration.sdk_name
        )
        adapter.loadNativeAd(adConfiguration, object : MediationAdLoadCallback<MediationNativeAd, MediationCallback> {
            // A null error resumes the coroutine as no fill. A failure after the load was answered
            // (a show or refresh failure) is only logged.
            override fun onFailure(error: AdError?) {
                // Once the coroutine has been resumed or cancelled, isActive is false and this
                // branch leaves it untouched.
                if (continuation.isActive) continuation.resume(AdFailure(error ?: AdError(3, "No fill")))
                // The response is logged even when no error is given
                AdLogger.logEvent(
                    adConfiguration.reqId,
                    EventType.AD_RESPONSE,
                    AdType.NATIVE,
                    adConfiguration.placement.id,
                    adConfiguration.adUnitId,
                    adConfiguration.sdk_name,
                    extraParams = mapOf("errorLog" to error.toString())
                )
            }

            override fun onSuccess(ad: MediationNativeAd): MediationCallback? {
                // The entry holds the loaded ad object itself, together with the current time in
                // milliseconds.
                continuation.resume(
                    AdSuccess(
                        CacheEntry(
                            price,
                            floorPrice,
                            ad,
                            System.currentTimeMillis(),
                            adConfiguration.adUnitId,
                            requestConfiguration.placement,
                            adConfiguration.isHeadersBinding,
                            requestConfiguration.customTargetingValues

                        )
                    )
                )

                AdLogger.logEvent(
                    adConfiguration.reqId,
                    EventType.AD_RESPONSE,
                    AdType.NATIVE,
                    adConfiguration.placement.id,
                    adConfiguration.adUnitId,
                    adConfiguration.sdk_name
                )

                // Events are only forwarded when a listener is registered for this request
                val adEventsListener = manager.placementCache[requestConfiguration]?.adEventsListener

                // With no registered listener, null is returned and the adapter gets no callback
                // object. NativeRevenueLogger is passed in as the revenue handler.
                return adEventsListener?.let {
                    AdListenerReceiver(
                        it,
                        {
                            // A missing headline or body is logged as empty. Each is cut to at
                            // most 100 characters, so a 250-character body logs its first 100.
                            AdLogger.logEvent(
                                adConfiguration.reqId,
                                EventType.AD_CLICKED,
                                AdType.NATIVE,
                                adConfiguration.placement.id,
                                adConfiguration.adUnitId,
                                adConfiguration.sdk_name,
                                extraParams = mapOf(
                                    "headline" to ad.headLine.orEmpty().take(100),
                                    "body" to ad.body.orEmpty().take(100)
                                )
                            )
                        },
                        {
                            // The impression is reported to the manager first and then logged.
                            // Headline and body are read from the ad each time the lambda runs.
                            manager.cacheAdAfterAdImpression(requestConfiguration, adConfiguration.sdk_name)
                            AdLogger.logEvent(
                                adConfiguration.reqId,
                                EventType.AD_IMPRESSION,
                                AdType.NATIVE,
                                adConfiguration.placement.id,
                                adConfiguration.adUnitId,
                                adConfiguration.sdk_name,
                                extraParams = mapOf(
                                    "headline" to ad.headLine.orEmpty().take(100),
                                    "body" to ad.body.orEmpty().take(100)
                                )
                            )
                        },
                        NativeRevenueLogger
                    )
                }
            }
        })
    }
}
