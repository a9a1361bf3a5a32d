/*
 * Logs a banner-video click event using the request id, placement id, ad unit and SDK name from
 * the captured mediation configuration. An instance is passed as onAdClicked to the listener
 * receiver.
 */
package com.gartebex.sdk.mediation

internal class BannerVideoClickAction(
    private val mediationAdConfiguration: MediationAdConfiguration
) : () -> Unit {
    override fun invoke() {
        AdLogger.logEvent(
            mediationAdConfiguration.reqId,
            EventType.AD_CLICKED,
            AdType.BANNER_VIDEO,
            mediationAdConfiguration.placement.id,
            mediationAdConfiguration.adUnitId,
            mediationAdConfiguration.sdk_name
        )
    }
}
