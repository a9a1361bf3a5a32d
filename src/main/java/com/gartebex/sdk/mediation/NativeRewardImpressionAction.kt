/*
 * Handles an impression of a native reward ad. It first tells the manager, through
 * cacheAdAfterAdImpression, which request configuration and SDK were shown, then logs an
 * AD_IMPRESSION event with the ad's headline and body cut to 100 characters each.
 */
package com.gartebex.sdk.mediation

internal class NativeRewardImpressionAction(
    private val manager: GarteBexMediationManager,
    private val requestConfiguration: AdRequestConfiguration,
    private val configuration: MediationAdConfiguration,
    private val adType: AdType,
    private val ad: MediationNativeRewardAd
): () -> Unit {
    override fun invoke() {
        // The manager call comes before logging, so it runs even if building the log parameters
        // fails.
        manager.cacheAdAfterAdImpression(requestConfiguration, configuration.sdk_name)
        AdLogger.logEvent(
            reqId = configuration.reqId,
            eventType = EventType.AD_IMPRESSION,
            adType = adType,
            placementId = configuration.placement.id,
            adUnitId = configuration.adUnitId,
            sdk = configuration.sdk_name,
            extraParams = buildMap {
                put("headline", ad.headLine.orEmpty().take(100))
                put("body", ad.body.orEmpty().take(100))
            }
        )
    }
}
