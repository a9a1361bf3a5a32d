/*
 * Logs an interstitial impression, then passes the request configuration and SDK name to the
 * manager's cacheAdAfterAdImpression.
 */
package com.gartebex.sdk.mediation

internal class InterstitialImpressionAction(
    private val requestConfiguration: AdRequestConfiguration,
    private val manager: GarteBexMediationManager,
    private val mediationAdConfiguration: MediationAdConfiguration
) : () -> Unit {
    override fun invoke() {
        AdLogger.logEvent(
            mediationAdConfiguration.reqId,
            EventType.AD_IMPRESSION,
            AdType.INTERSTITIAL,
            mediationAdConfiguration.placement.id,
            mediationAdConfiguration.adUnitId,
            mediationAdConfiguration.sdk_name
        )
        // This call runs after the log call, so the impression is recorded even if this call
        // throws.
        manager.cacheAdAfterAdImpression(requestConfiguration, mediationAdConfiguration.sdk_name)
    }
}
