/*
 * Starts preloading an ad for a request's placement and reports failures to the optional cache
 * listener. Without a current configuration it fails with code 1; with an unknown placement it
 * fails with code 2 and deletes that placement from the preload experiment; otherwise the manager
 * preloads for the placement it found.
 */
package com.gartebex.sdk.mediation

internal suspend fun preloadAd(
    garteBexMediationManager: GarteBexMediationManager,
    requestConfiguration: AdRequestConfiguration,
    cacheEvents: AdsCacheEventListener?,
) {
    val configuration = garteBexMediationManager.currentAdConfiguration()
    if (configuration == null) {
        cacheEvents?.onAdCacheFailed(
            AdError(
                errorMessage = "Config not found",
                errorCode = 1,
            ),
        )
        return
    }
    when (val placement = garteBexMediationManager.findPlacement(configuration, requestConfiguration.placement)) {
        null ->
            {
                cacheEvents?.onAdCacheFailed(
                    AdError(
                        errorMessage = "Placement not found",
                        errorCode = 2,
                    ),
                )
                garteBexMediationManager.preloadAdInitExperiment.deletePlacement(requestConfiguration.placement)
            }

        else -> garteBexMediationManager.preloadAdForPlacement(requestConfiguration, cacheEvents, placement)
    }
}
