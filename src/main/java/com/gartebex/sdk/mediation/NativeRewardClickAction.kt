/*
 * Logs a click on a native reward ad as an AD_CLICKED event, tagged with the request, placement,
 * unit and SDK, plus shortened copies of the ad's headline and body.
 */
package com.gartebex.sdk.mediation

class NativeRewardClickAction(
    private val configuration: MediationAdConfiguration,
    private val adType: AdType,
    private val ad: MediationNativeRewardAd
): () -> Unit {
    override fun invoke() {
        AdLogger.logEvent(
            reqId = configuration.reqId,
            eventType = EventType.AD_CLICKED,
            adType = adType,
            placementId = configuration.placement.id,
            adUnitId = configuration.adUnitId,
            sdk = configuration.sdk_name,
            extraParams = buildMap {
                // A null headline or body becomes "", and take(100) keeps at most 100 characters,
                // so a 250-character headline is logged as its first 100.
                put("headline", ad.headLine.orEmpty().take(100))
                put("body", ad.body.orEmpty().take(100))
            }
        )
    }
}
