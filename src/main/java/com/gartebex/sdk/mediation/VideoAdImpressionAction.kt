/*
 * Runs on each video-ad impression: it first asks the manager to run cacheAdAfterAdImpression for
 * the request configuration and SDK name, then logs the impression event.
 */
package com.gartebex.sdk.mediation

internal class VideoAdImpressionAction(
    private val manager: GarteBexMediationManager,
    private val requestConfiguration: AdRequestConfiguration,
    private val configuration: MediationAdConfiguration
) : () -> Unit {

    override fun invoke() {
        manager.cacheAdAfterAdImpression(
            requestConfiguration,
            configuration.sdk_name
        )
        AdLogger.logEvent(
            reqId = configuration.reqId,
            eventType = EventType.AD_IMPRESSION,
            adType = AdType.VIDEO,
            placementId = configuration.placement.id,
            adUnitId = configuration.adUnitId,
            sdk = configuration.sdk_name
        )
    }

}
