/*
 * Logs an interstitial click event using the request id, placement id, ad unit and SDK name taken
 * from the captured mediation configuration.
 */
package com.gartebex.sdk.mediation

internal class InterstitialClickAction(
    private val mediationAdConfiguration: MediationAdConfiguration
) : () -> Unit {
    override fun invoke() {
        AdLogger.logEvent(
            mediationAdConfiguration.reqId,
            EventType.AD_CLICKED,
            AdType.INTERSTITIAL,
            mediationAdConfiguration.placement.id,
            mediationAdConfiguration.adUnitId,
            mediationAdConfiguration.sdk_name
        )
    }
}
