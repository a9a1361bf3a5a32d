/*
 * Logs an AD_CLICKED event for a rewarded ad, using the configuration's request, placement, unit
 * and SDK; no ad content is recorded.
 */
package com.gartebex.sdk.mediation

class RewardedClickAction(
    private val configuration: MediationAdConfiguration
): () -> Unit {
    override fun invoke() {
        AdLogger.logEvent(
            reqId = configuration.reqId,
            eventType = EventType.AD_CLICKED,
            adType = AdType.REWARDED,
            placementId = configuration.placement.id,
            adUnitId = configuration.adUnitId,
            sdk = configuration.sdk_name
        )
    }
}
