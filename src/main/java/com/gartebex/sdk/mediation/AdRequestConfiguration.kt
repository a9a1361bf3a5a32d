package com.gartebex.sdk.mediation

import android.content.Context
import androidx.annotation.Keep

/**
 * The host's request for an ad of a placement, with its targeting and banner options.
 * [adaptiveType] is "Anchored", "CurrentOrientationInline" or "Inline"; [yieldGroupBidPriceRange]
 * is "min-max".
 */
@Keep
data class AdRequestConfiguration(
    val placement: String,
    @Transient var context: Context,
    val customTargetingValues: Map<String, List<String>> = emptyMap(),
    val publisherProvidedId: String? = null,
    val adaptiveAdWidth: Int? = null,
    val adaptiveAdHeight: Int? = null,
    val adaptiveType: String? = null,
    val collapsiblePlacement: String? = null,
    val yieldGroupBidPriceRange: String? = null,
    val contentUrl: String? = null,
)
