/*
 * Logs an AD_CLICKED event of type UNIFIED, tagged with the ad configuration's request, placement,
 * unit and network.
 */
package com.gartebex.sdk.mediation

class UnifiedAdClickedCallback(private val adConfig: MediationAdConfiguration) : () -> Unit {
    override fun invoke() {
        AdLogger.logEvent(
            adConfig.reqId,
            EventType.AD_CLICKED,
            AdType.UNIFIED,
            adConfig.placement.id,
            adConfig.adUnitId,
            adConfig.sdk_name
        )
    }
}
