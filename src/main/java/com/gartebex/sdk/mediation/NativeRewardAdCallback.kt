/*
 * Receives an adapter's answer to a native reward load and resumes the coroutine suspended in
 * loadNativeRewardAd. A failure becomes an AdFailure. A success becomes a CacheEntry carrying the
 * bid and floor prices, and the callback then builds a receiver for the ad's click, impression and
 * revenue events. Unlike the custom-format callback, the event type comes from the loader, and the
 * click and impression actions hold the loaded ad, so they can log its text.
 */
package com.gartebex.sdk.mediation

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * bidPrice and floorPrice are not checked against each other; they only become the entry's
 * sdkPriority and adTypePriority.
 */
internal class NativeRewardAdCallback(
    private val bidPrice: Double,
    private val floorPrice: Double,
    private val requestConfiguration: AdRequestConfiguration,
    private val adType: AdType,
    private val manager: GarteBexMediationManager,
    private val configuration: MediationAdConfiguration,
    private val continuation: CancellableContinuation<AdResult<CacheEntry>>,
) : MediationAdLoadCallback<MediationNativeRewardAd, MediationCallback>{
    override fun onFailure(error: AdError?) {
        // A null error resumes the caller as no fill; a failure after the load was answered is
        // only logged.
        if (continuation.isActive) continuation.resume(AdFailure(error ?: AdError(3, "No fill")))
        // This log runs even when the continuation was already resumed or cancelled. With a null
        // error, errorLog is the text "null" rather than the No fill message given to the caller.
        AdLogger.logEvent(
            reqId = configuration.reqId,
            eventType = EventType.AD_RESPONSE,
            adType = adType,
            placementId = configuration.placement.id,
            adUnitId = configuration.adUnitId,
            sdk = configuration.sdk_name,
            extraParams = buildMap { put("errorLog", error.toString()) }
        )
    }

    override fun onSuccess(ad: MediationNativeRewardAd): MediationCallback? {
        // requestTimeInMs records when the ad arrived. Placement and custom targeting come from
        // the request configuration.
        continuation.resume(
            AdSuccess(
                CacheEntry(
                    sdkPriority = bidPrice,
                    adTypePriority = floorPrice,
                    ad = ad,
                    requestTimeInMs = System.currentTimeMillis(),
                    adUnitId = configuration.adUnitId,
                    placement = requestConfiguration.placement,
                    fromHeaderBiddingSdk = configuration.isHeadersBinding,
                    customTargetingValues = requestConfiguration.customTargetingValues
                )
            )
        )
        AdLogger.logEvent(
            reqId = configuration.reqId,
            eventType = EventType.AD_RESPONSE,
            adType = adType,
            placementId = configuration.placement.id,
            adUnitId = configuration.adUnitId,
            sdk = configuration.sdk_name
        )
        // A missing cache entry or listener yields null. The adapter then gets no
        // MediationCallback, so NativeRewardClickAction, NativeRewardImpressionAction and the
        // revenue logger never run for this ad.
        val listeners = manager.placementCache[requestConfiguration] as AdListenersWrapper?
        return listeners?.adEventsListener?.let { externalAdListener ->
            AdListenerReceiver(
                listener = externalAdListener,
                onAdClicked = NativeRewardClickAction(configuration, adType, ad),
                onAdImpression = NativeRewardImpressionAction(
                    manager,
                    requestConfiguration,
                    configuration,
                    adType,
                    ad
                ),
                onAdRevenuePaid = NativeRewardRevenueLogger(this)
            )
        }
    }
}
