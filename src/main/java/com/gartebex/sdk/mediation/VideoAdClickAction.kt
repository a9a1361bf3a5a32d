/*
 * Logs a video-ad click event, tagged with the request id, placement, ad unit and SDK from its
 * configuration, each time it is invoked.
 */
package com.gartebex.sdk.mediation

internal class VideoAdClickAction(
    private val configuration: MediationAdConfiguration
) : () -> Unit {

    override fun invoke() {
        AdLogger.logEvent(
            reqId = configuration.reqId,
            eventType = EventType.AD_CLICKED,
            adType = AdType.VIDEO,
            placementId = configuration.placement.id,
            adUnitId = configuration.adUnitId,
            sdk = configuration.sdk_name
        )
    }

}
