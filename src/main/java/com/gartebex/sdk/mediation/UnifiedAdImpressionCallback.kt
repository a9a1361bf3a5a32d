/*
 * Runs when a unified ad records an impression. It starts banner auto-refresh, re-caches the
 * placement through the manager, and then logs an impression event.
 */
package com.gartebex.sdk.mediation

internal class UnifiedAdImpressionCallback(
    private val manager: GarteBexMediationManager,
    private val unifiedAd: MediationUnifiedAd,
    private val requestConfig: AdRequestConfiguration,
    private val adConfig: MediationAdConfiguration
) : () -> Unit {
    override fun invoke() {
        // A banner ad is refreshed directly. Any other unified ad is refreshed through its
        // bannerAd, and refresh is skipped when that is null.
        when (unifiedAd) {
            is MediationBannerAd -> manager.startBannerAutoRefresh(unifiedAd)
            else -> unifiedAd.bannerAd?.let { manager.startBannerAutoRefresh(it) }
        }
        manager.cacheAdAfterAdImpression(requestConfig, adConfig.sdk_name)
        AdLogger.logEvent(
            adConfig.reqId,
            EventType.AD_IMPRESSION,
            AdType.UNIFIED,
            adConfig.placement.id,
            adConfig.adUnitId,
            adConfig.sdk_name
        )
    }
}
