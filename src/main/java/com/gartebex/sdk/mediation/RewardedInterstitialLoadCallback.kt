/*
 * Turns an adapter's rewarded interstitial load result into the waiting loader's AdResult and, on
 * success, builds the event callback the adapter uses while the ad is shown. onSuccess resumes the
 * continuation with a timestamped CacheEntry, logs the response, then looks up the placement's
 * wrapper in the manager's placementCache. onFailure resumes with an AdFailure only if the
 * coroutine is still waiting, and logs the response either way.
 */
package com.gartebex.sdk.mediation

import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

internal class RewardedInterstitialLoadCallback(
    private val continuation: CancellableContinuation<AdResult<CacheEntry>>,
    private val floorPrice: Double,
    private val bidPrice: Double,
    private val adConfig: MediationAdConfiguration,
    private val requestConfig: AdRequestConfiguration,
    private val manager: GarteBexMediationManager
) : MediationAdLoadCallback<MediationRewardedAd, MediationCallback> {

    override fun onSuccess(ad: MediationRewardedAd): MediationCallback? {
        // floorPrice becomes sdkPriority and bidPrice becomes adTypePriority. The request time is
        // stamped here, when the load completes, not when it was requested.
        continuation.resume(
            AdSuccess(
                CacheEntry(
                    sdkPriority = floorPrice,
                    adTypePriority = bidPrice,
                    ad = ad,
                    requestTimeInMs = System.currentTimeMillis(),
                    adUnitId = adConfig.adUnitId,
                    placement = requestConfig.placement,
                    fromHeaderBiddingSdk = adConfig.isHeadersBinding,
                    customTargetingValues = requestConfig.customTargetingValues
                )
            )
        )
        AdLogger.logEvent(
            adConfig.reqId,
            EventType.AD_RESPONSE,
            AdType.REWARDED_INTERSTITIAL,
            adConfig.placement.id,
            adConfig.adUnitId,
            adConfig.sdk_name
        )
        // Returns null, so the adapter gets no event callback, when the placement has no wrapper
        // or the wrapper has no rewarded listener.
        val wrapper = manager.placementCache[requestConfig]
        val listener = wrapper?.rewardedEventsListener
        return if (wrapper != null && listener != null) {
            // A click logs AD_CLICKED. An impression first re-caches the placement through
            // cacheAdAfterAdImpression and then logs AD_IMPRESSION. A close does nothing, and
            // revenue is only written to the debug log.
            RewardedAdListenerReceiver(
                listener = listener,
                onAdClicked = {
                        AdLogger.logEvent(adConfig.reqId, EventType.AD_CLICKED, AdType.REWARDED_INTERSTITIAL, adConfig.placement.id, adConfig.adUnitId, adConfig.sdk_name)
                },
                onAdImpression = {
                    manager.cacheAdAfterAdImpression(requestConfig, adConfig.sdk_name)
                    AdLogger.logEvent(
                        adConfig.reqId,
                        EventType.AD_IMPRESSION, AdType.REWARDED_INTERSTITIAL, adConfig.placement.id, adConfig.adUnitId, adConfig.sdk_name)
                },
                onAdClosed = {
                },
                onAdRevenuePaid = { revenue, _, _, _, _ ->
                    Log.d("GarteBexMediationManager", "revenue $revenue")

                })
        } else null
    }
    override fun onFailure(error: AdError?) {
        // A null error resumes the caller as no fill; a failure after the load was answered (a
        // show failure) is only logged.
        if (continuation.isActive) continuation.resume(AdFailure(error ?: AdError(3, "No fill")))
        // The response is logged even when the continuation was no longer active. The error is
        // logged in its string form, which is "null" when no error was given.
        AdLogger.logEvent(
            adConfig.reqId,
            EventType.AD_RESPONSE,
            AdType.REWARDED_INTERSTITIAL,
            adConfig.placement.id,
            adConfig.adUnitId,
            adConfig.sdk_name,
            extraParams = mapOf("errorLog" to "$error")
        )
    }
}
