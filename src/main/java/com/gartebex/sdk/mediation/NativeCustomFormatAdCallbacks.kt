/*
 * Builds the click and impression lambdas for native custom format ads, each logging under
 * AdType.NATIVE_CUSTOM with the configuration's identifiers. Nothing runs until a lambda is
 * invoked.
 */
package com.gartebex.sdk.mediation

internal fun nativeCustomFormatClickCallback(adConfiguration: MediationAdConfiguration): () -> Unit = {
    AdLogger.logEvent(
        adConfiguration.reqId,
        EventType.AD_CLICKED,
        AdType.NATIVE_CUSTOM,
        adConfiguration.placement.id,
        adConfiguration.adUnitId,
        adConfiguration.sdk_name
    )
}

/**
 * Reports the impression to the manager before logging it, the same order the native and
 * interstitial loaders use.
 */
internal fun nativeCustomFormatImpressionCallback(
    requestConfiguration: AdRequestConfiguration,
    manager: GarteBexMediationManager,
    adConfiguration: MediationAdConfiguration,
): () -> Unit = {
    manager.cacheAdAfterAdImpression(requestConfiguration, adConfiguration.sdk_name)
    AdLogger.logEvent(
        adConfiguration.reqId,
        EventType.AD_IMPRESSION,
        AdType.NATIVE_CUSTOM,
        adConfiguration.placement.id,
        adConfiguration.adUnitId,
        adConfiguration.sdk_name
    )
}
