/*
 * Turns an adapter's answer to a native custom-format load into the AdResult awaited by
 * loadNativeCustomFormatAd. On success it resumes the caller with a CacheEntry, logs the response,
 * and builds a receiver that routes the ad's later clicks, impressions and revenue to the app's
 * listener. On failure it resumes with an AdFailure and logs the error.
 */
package com.gartebex.sdk.mediation

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * bidPrice and floorPrice are not compared here; they are copied into the cache entry as
 * sdkPriority and adTypePriority.
 */
internal class NativeCustomFormatAdCallback(
    private val continuation: CancellableContinuation<AdResult<CacheEntry>>,
    private val bidPrice: Double,
    private val floorPrice: Double,
    private val configuration: MediationAdConfiguration,
    private val requestConfiguration: AdRequestConfiguration,
    private val manager: GarteBexMediationManager
) : MediationAdLoadCallback<MediationNativeCustomFormatAd, MediationCallback> {

    override fun onFailure(error: AdError?) {
        // A null error resumes the caller as no fill; a failure after the load was answered is
        // only logged.
        if (continuation.isActive) continuation.resume(AdFailure(error ?: AdError(3, "No fill")))
        // The response is logged whether or not the caller was resumed. errorLog holds
        // error.toString(), which reads "null" when the adapter passed no error, although the
        // caller was given the No fill error.
        AdLogger.logEvent(
            reqId = configuration.reqId,
            eventType = EventType.AD_RESPONSE,
            adType = AdType.NATIVE_CUSTOM,
            placementId = configuration.placement.id,
            adUnitId = configuration.adUnitId,
            sdk = configuration.sdk_name,
            extraParams = buildMap { put("errorLog", error.toString()) }
        )
    }

    override fun onSuccess(ad: MediationNativeCustomFormatAd): MediationCallback? {
        // The entry is stamped with the current wall-clock time in milliseconds. It takes
        // placement and targeting from the request configuration, while the log below uses the
        // adapter configuration's placement id.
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
            adType = AdType.NATIVE_CUSTOM,
            placementId = configuration.placement.id,
            adUnitId = configuration.adUnitId,
            sdk = configuration.sdk_name
        )
        // Listeners are looked up by the request configuration. If there is no cached wrapper or
        // it has no adEventsListener, null is returned, and the click, impression and revenue
        // callbacks below are never attached to the ad.
        val listeners = manager.placementCache[requestConfiguration] as AdListenersWrapper?
        return listeners?.adEventsListener?.let { externalAdListener ->
            AdListenerReceiver(
                listener = externalAdListener,
                onAdClicked = nativeCustomFormatClickCallback(configuration),
                onAdImpression = nativeCustomFormatImpressionCallback(
                    manager = manager,
                    adConfiguration = configuration,
                    requestConfiguration = requestConfiguration
                ),
                NativeCustomFormatRevenueLogger
            )
        }
    }
}
