/*
 * Turns one adapter's callback-based app open load into a suspending call that yields either
 * AdFailure or AdSuccess wrapping a CacheEntry. The adapter gets a callback object, and the first
 * onFailure or onSuccess resumes the coroutine; later callbacks are dropped. AD_REQUEST_ADAPTER is
 * logged before the load, and AD_RESPONSE after each accepted result, all under the
 * configuration's request id. On success the callback may also hand back a listener wrapper that
 * logs clicks and impressions.
 */
package com.gartebex.sdk.mediation

import android.util.Log
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * bidPrice and bidFloor play no part in the load itself; they are copied into the CacheEntry as
 * sdkPriority and adTypePriority.
 */
internal class LoadAppOpenAdTask(
    private val bidPrice: Double,
    private val bidFloor: Double,
    private val adConfiguration: MediationAdConfiguration,
    private val adapter: Adapter,
    private val requestConfiguration: AdRequestConfiguration,
    private val mediationManager: GarteBexMediationManager,
) {
    suspend fun load(): AdResult<CacheEntry> {
        // The coroutine stays suspended until the adapter invokes one of the two callbacks below,
        // on whatever thread it uses.
        return suspendCancellableCoroutine { continuation ->
            AdLogger.logEvent(
                reqId = adConfiguration.reqId,
                eventType = EventType.AD_REQUEST_ADAPTER,
                adType = AdType.APP_OPEN,
                placementId = adConfiguration.placement.id,
                adUnitId = adConfiguration.adUnitId,
                sdk = adConfiguration.sdk_name,
            )

            adapter.loadAppOpenAd(
                adConfiguration,
                object : MediationAdLoadCallback<MediationAppOpenAd, MediationCallback> {
                    override fun onFailure(error: AdError?) {
                        // A cancelled continuation also counts as completed, and a second resume
                        // would throw. So a repeated or late failure is ignored, including its
                        // AD_RESPONSE log.
                        if (continuation.isCompleted) return
                        // A null error becomes AdError(3, "No fill") for the result, while the log
                        // below records the raw value, which for null is the string "null".
                        continuation.resume(AdFailure(error ?: AdError(3, "No fill")))
                        AdLogger.logEvent(
                            reqId = adConfiguration.reqId,
                            eventType = EventType.AD_RESPONSE,
                            adType = AdType.APP_OPEN,
                            placementId = adConfiguration.placement.id,
                            adUnitId = adConfiguration.adUnitId,
                            sdk = adConfiguration.sdk_name,
                            extraParams = mapOf("errorLog" to error.toString()),
                        )
                    }

                    override fun onSuccess(ad: MediationAppOpenAd): MediationCallback? {
                        // This is the same guard as in onFailure. When the continuation has
                        // already completed, no entry is produced and the method falls through to
                        // return null.
                        if (!continuation.isCompleted) {
                            // requestTimeInMs is stamped when the ad arrives, not when the request
                            // started.
                            continuation.resume(
                                AdSuccess(
                                    value =
                                        CacheEntry(
                                            sdkPriority = bidPrice,
                                            adTypePriority = bidFloor,
                                            ad = ad,
                                            requestTimeInMs = System.currentTimeMillis(),
                                            adUnitId = adConfiguration.adUnitId,
                                            placement = requestConfiguration.placement,
                                            fromHeaderBiddingSdk = adConfiguration.isHeadersBinding,
                                            customTargetingValues = requestConfiguration.customTargetingValues,
                                        ),
                                ),
                            )
                            AdLogger.logEvent(
                                reqId = adConfiguration.reqId,
                                eventType = EventType.AD_RESPONSE,
                                adType = AdType.APP_OPEN,
                                placementId = adConfiguration.placement.id,
                                adUnitId = adConfiguration.adUnitId,
                                sdk = adConfiguration.sdk_name,
                            )
                            // The events listener is looked up by requestConfiguration at success
                            // time. If the placement has no cache entry or no
                            // appOpenEventsListener, the adapter gets null.
                            return mediationManager.placementCache[requestConfiguration]?.appOpenEventsListener?.let {
                                // Wraps the app's listener with hooks that log AD_CLICKED and
                                // AD_IMPRESSION under this request's ids; revenue is only written
                                // to Logcat.
                                AppOpenAdListenerReceiver(
                                    listener = it,
                                    onAdClicked = {
                                        AdLogger.logEvent(
                                            reqId = adConfiguration.reqId,
                                            eventType = EventType.AD_CLICKED,
                                            adType = AdType.APP_OPEN,
                                            placementId = adConfiguration.placement.id,
                                            adUnitId = adConfiguration.adUnitId,
                                            sdk = adConfiguration.sdk_name,
                                        )
                                    },
                                    onAdImpression = {
                                        AdLogger.logEvent(
                                            reqId = adConfiguration.reqId,
                                            eventType = EventType.AD_IMPRESSION,
                                            adType = AdType.APP_OPEN,
                                            placementId = adConfiguration.placement.id,
                                            adUnitId = adConfiguration.adUnitId,
                                            sdk = adConfiguration.sdk_name,
                                        )
                                    },
                                    onAdRevenuePaid = { revenue, _, _, _, _ ->
                                        Log.d("GarteBexMediationManager", "revenue $revenue")
                                    },
                                )
                            }
                        }
                        return null
                    }
                },
            )
        }
    }
}
