package com.gartebex.sdk.mediation.gartebex

import com.gartebex.sdk.mediation.MediationAdConfiguration

/**
 * The ad unit a direct ad was served for: the server's, else the requested one.
 */
internal fun Ad.resolveAdUnitId(configuration: MediationAdConfiguration): String = adUnitId ?: configuration.adUnitId

/**
 * The URLs to ping when a direct ad becomes viewable.
 */
internal fun buildViewTrackingUrls(ad: Ad): List<String> = ad.tracking?.viewImpression.orEmpty()
