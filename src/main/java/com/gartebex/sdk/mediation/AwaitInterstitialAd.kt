/*
 * Loads one interstitial through a mediation adapter and suspends the caller until the adapter's
 * load callback answers, yielding AdSuccess with a CacheEntry or AdFailure. Each stage is logged
 * through AdLogger under the same request id, placement id, ad unit id and sdk name: the adapter
 * request before loading, then the response. On success the callback handed back to the adapter
 * forwards later click and impression events to the interstitial listener the manager keeps in
 * placementCache for this request.
 */
package com.gartebex.sdk.mediation

import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * price and floorPrice go into the CacheEntry as given. requestConfiguration supplies the entry's
 * placement and targeting values, and is also the key for the listener lookup and the impression
 * report to manager.
 */
internal suspend fun awaitInterstitialAd(
    adConfiguration: MediationAdConfiguration,
    adapter: Adapter,
    price: Double,
    floorPrice: Double,
    requestConfiguration: AdRequestConfiguration,
    manager: GarteBexMediationManager,
): AdResult<CacheEntry> {
    // The request event is logged inside the block, just before the load starts, so it is written
    // once per call.
    return suspendCancellableCoroutine { continuation ->
        AdLogger.logEvent(
            adConfiguration.reqId,
            EventType.AD_REQUEST_ADAPTER,
            AdType.INTERSTITIAL,
            adConfiguration.placement.id,
            adConfiguration.adUnitId,
            adConfiguration.sdk_name
        )
        adapter.loadInterstitialAd(adConfiguration, object : MediationAdLoadCallback<MediationInterstitialAd, MediationCallback> {
            // A null error resumes the coroutine as no fill. A failure after the load was answered
            // (a show or refresh failure) is only logged.
            override fun onFailure(error: AdError?) {
                // isActive becomes false once the coroutine has been resumed or cancelled, so a
                // later onFailure never resumes it again.
                if (continuation.isActive) continuation.resume(AdFailure(error ?: AdError(3, "No fill")))

                // The response is logged even when no error is given
                AdLogger.logEvent(
                    adConfiguration.reqId,
                    EventType.AD_RESPONSE,
                    AdType.INTERSTITIAL,
                    adConfiguration.placement.id,
                    adConfiguration.adUnitId,
                    adConfiguration.sdk_name,
                    extraParams = mapOf("errorLog" to error.toString())
                )
            }

            override fun onSuccess(ad: MediationInterstitialAd): MediationCallback? {

                // The CacheEntry is stamped with the wall-clock time in milliseconds at the moment
                // the load succeeds.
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
                    AdType.INTERSTITIAL,
                    adConfiguration.placement.id,
                    adConfiguration.adUnitId,
                    adConfiguration.sdk_name
                )

                // Events are only forwarded when a listener is registered for this request
                val adEventsListener = manager.placementCache[requestConfiguration]?.interstitialEventsListener

                // A null return gives the adapter no MediationCallback. Otherwise the receiver
                // wraps the listener with a click lambda, an impression lambda and
                // InterstitialRevenueLogger as the revenue handler.
                return adEventsListener?.let {
                    InterstitialAdListenerReceiver(
                        it,
                        {
                            AdLogger.logEvent(
                                adConfiguration.reqId,
                                EventType.AD_CLICKED,
                                AdType.INTERSTITIAL,
                                adConfiguration.placement.id,
                                adConfiguration.adUnitId,
                                adConfiguration.sdk_name
                            )
                        },
                        {
                            // The manager is told of the impression, keyed by this request and sdk
                            // name, before the impression event is logged.
                            manager.cacheAdAfterAdImpression(requestConfiguration, adConfiguration.sdk_name)
                            AdLogger.logEvent(
                                adConfiguration.reqId,
                                EventType.AD_IMPRESSION,
                                AdType.INTERSTITIAL,
                                adConfiguration.placement.id,
                                adConfiguration.adUnitId,
                                adConfiguration.sdk_name
                            )
                        },
                        InterstitialRevenueLogger
                    )
                }
            }
        })
    }
}
