/*
 * Resolves a rewarded ad load for the suspended loader and supplies the callback used for events
 * while the ad is shown. onSuccess resumes the continuation with a CacheEntry stamped with the
 * current time and logs the response. It returns a RewardedAdListenerReceiver only when the
 * manager's placementCache holds a wrapper with a rewarded listener for this request
 * configuration. Both paths skip resuming once the continuation has completed.
 */
package com.gartebex.sdk.mediation

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * Callback for rewarded ad loading operations.
 * Handles successful ad loads and failures, and tracks analytics events.
 */
internal class RewardedLoadCallback(
    private val continuation: CancellableContinuation<AdResult<CacheEntry>>,
    private val floorPrice: Double,
    private val bidPrice: Double,
    private val adConfig: MediationAdConfiguration,
    private val requestConfig: AdRequestConfiguration,
    private val manager: GarteBexMediationManager
) : MediationAdLoadCallback<MediationRewardedAd, MediationCallback> {

    override fun onSuccess(ad: MediationRewardedAd): MediationCallback? {
        // A completed continuation, including a cancelled one, means the loader has stopped
        // waiting. The late ad is then neither cached nor logged, and it gets no event callback.
        if (continuation.isCompleted) {
            return null
        }
        
        // Create cache entry with successful result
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

        // Log successful ad response
        AdLogger.logEvent(
            adConfig.reqId,
            EventType.AD_RESPONSE,
            AdType.REWARDED,
            adConfig.placement.id,
            adConfig.adUnitId,
            adConfig.sdk_name
        )

        val wrapper = manager.placementCache[requestConfig]
        val listener = wrapper?.rewardedEventsListener
        if (wrapper == null || listener == null) return null
        // The receiver forwards events to the stored listener through the action objects passed
        // here.
        return RewardedAdListenerReceiver(
            listener = listener,
            onAdClicked = RewardedClickAction(adConfig),
            onAdImpression = RewardedImpressionAction(manager, requestConfig, adConfig),
            onAdClosed = RewardedNoOpAction,
            onAdRevenuePaid = RewardedRevenueLogger
        )
    }
    
    /**
     * The response is logged even when the continuation had already completed, and a null error is
     * logged as the text "null".
     */
    override fun onFailure(error: AdError?) {
        // A null error resumes the caller as no fill.
        if (!continuation.isCompleted) {
            continuation.resume(AdFailure(error ?: AdError(3, "No fill")))
        }

        // Log failed ad response with error details
        AdLogger.logEvent(
            adConfig.reqId,
            EventType.AD_RESPONSE,
            AdType.REWARDED,
            adConfig.placement.id,
            adConfig.adUnitId,
            adConfig.sdk_name,
            extraParams = mapOf("errorLog" to error.toString())
        )
    }
}
