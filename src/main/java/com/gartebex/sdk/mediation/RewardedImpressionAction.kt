/*
 * Handles a rewarded-ad impression: it passes the request configuration and SDK name to the
 * manager's cacheAdAfterAdImpression, then logs an AD_IMPRESSION event for the REWARDED type.
 */
package com.gartebex.sdk.mediation

internal class RewardedImpressionAction(
    private val manager: GarteBexMediationManager,
    private val requestConfiguration: AdRequestConfiguration,
    private val configuration: MediationAdConfiguration
): () -> Unit {
    override fun invoke() {
        manager.cacheAdAfterAdImpression(requestConfiguration, configuration.sdk_name)
        AdLogger.logEvent(
            reqId = configuration.reqId,
            eventType = EventType.AD_IMPRESSION,
            adType = AdType.REWARDED,
            placementId = configuration.placement.id,
            adUnitId = configuration.adUnitId,
            sdk = configuration.sdk_name
        )
    }
}
