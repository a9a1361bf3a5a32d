/*
 * Turns an adapter's banner-video load outcome into the result of the suspended loader and logs
 * each response. The AtomicBoolean is shared with that loader, so only the first of onFailure or
 * onSuccess resumes the continuation, and later calls only log. On success the ad becomes a
 * CacheEntry carrying price as sdkPriority and floorPrice as adTypePriority, and listener wiring
 * is returned to the adapter.
 */
package com.gartebex.sdk.mediation

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

internal class BannerVideoAdLoadCallback(
    private val completed: AtomicBoolean,
    private val continuation: CancellableContinuation<AdResult<CacheEntry>>,
    private val price: Double,
    private val floorPrice: Double,
    private val mediationAdConfiguration: MediationAdConfiguration,
    private val requestConfiguration: AdRequestConfiguration,
    private val manager: GarteBexMediationManager
) : MediationAdLoadCallback<MediationBannerVideoAd, MediationCallback> {

    override fun onFailure(adError: AdError?) {
        // Only the call that flips the flag from false to true resumes, because resuming a
        // continuation twice throws.
        if (completed.compareAndSet(false, true)) {
            // A null error is replaced by a default no-fill error.
            continuation.resume(AdFailure(adError ?: AdError(3, "No fill")))
        }
        // This logs even when the flag was already set, and a null error is logged as the text
        // null.
        AdLogger.logEvent(
            reqId = mediationAdConfiguration.reqId,
            eventType = EventType.AD_RESPONSE,
            adType = AdType.BANNER_VIDEO,
            placementId = mediationAdConfiguration.placement.id,
            adUnitId = mediationAdConfiguration.adUnitId,
            sdk = mediationAdConfiguration.sdk_name,
            extraParams = buildMap { put("errorLog", adError.toString()) }
        )
    }

    override fun onSuccess(ad: MediationBannerVideoAd): MediationCallback? {
        if (completed.compareAndSet(false, true)) {
            // requestTimeInMs records the wall-clock time of success, and placement comes from the
            // request configuration rather than the mediation configuration.
            continuation.resume(
                AdSuccess(
                    CacheEntry(
                        sdkPriority = price,
                        adTypePriority = floorPrice,
                        ad = ad,
                        requestTimeInMs = System.currentTimeMillis(),
                        adUnitId = mediationAdConfiguration.adUnitId,
                        placement = requestConfiguration.placement,
                        fromHeaderBiddingSdk = mediationAdConfiguration.isHeadersBinding,
                        customTargetingValues = requestConfiguration.customTargetingValues
                    )
                )
            )
        }

        AdLogger.logEvent(
            mediationAdConfiguration.reqId,
            EventType.AD_RESPONSE,
            AdType.BANNER_VIDEO,
            mediationAdConfiguration.placement.id,
            mediationAdConfiguration.adUnitId,
            mediationAdConfiguration.sdk_name
        )

        // The listener is looked up by this request configuration, so a missing cache entry or a
        // missing listener both give null.
        val adListener = manager.placementCache[requestConfiguration]?.adEventsListener

        return if (adListener != null) {
            AdListenerReceiver(
                listener = adListener,
                onAdClicked = BannerVideoClickAction(mediationAdConfiguration),
                onAdImpression = BannerVideoImpressionAction(mediationAdConfiguration),
                onAdRevenuePaid = BannerVideoRevenueLogger
            )
        } else {
            // With no listener, no callback receiver is handed back to the adapter.
            null
        }
    }
}
