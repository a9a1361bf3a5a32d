/*
 * Waits for the configuration fetch, then looks up the requested placement in the current ad
 * configuration, reporting error 1 when no configuration exists and error 2 when the placement is
 * absent. Otherwise it serves the ad straight from the ads cache on the main dispatcher, tagged
 * with a fresh ULID auction id, as a final non-backfill attempt.
 */
package com.gartebex.sdk.mediation

import com.gartebex.sdk.mediation.analytics.ULID
import com.gartebex.sdk.mediation.util.sdkLog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads an ad for a custom event.
 * Returns the ad through the [MediationAdListener].
 */
internal suspend fun GarteBexMediationManager.loadAdForCustomEvent(
    requestConfiguration: AdRequestConfiguration,
    listener: MediationAdListener,
) {
    sdkLog("CustomMediationEvent", "GarteBexMediationManager loadAdForCustomEvent called")
    awaitConfigFetch()
    sdkLog("CustomMediationEvent", "SDK and preload job completed")
    // Both failure callbacks run on the calling dispatcher, not on Main.
    val currentConfig = currentAdConfiguration() ?: run {
        listener.onFailure(AdError(1, "Config not found"))
        return
    }

    val placementId = requestConfiguration.placement
    val placement = findPlacement(currentConfig, placementId)
    if (placement == null) {
        listener.onFailure(AdError(2, "Placement not found"))
        return
    }

    val auctionId = ULID.generate()

    // Dispatch the cached ad on the main dispatcher
    withContext(Dispatchers.Main) {
        dispatchAdLoadedEventFromAdsCache(
            requestConfiguration,
            listener = listener,
            placement = placement,
            auctionId = auctionId,
            finalAttempt = true,
            isBackfill = false
        )
    }
}
