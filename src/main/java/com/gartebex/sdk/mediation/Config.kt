package com.gartebex.sdk.mediation

import androidx.annotation.Keep

/**
 * The body of the main remote config: placements, ad partners and the SDK's settings.
 */
@Keep
data class Config(
    val placements: List<Placement>,
    val adPartners: List<AdPartner>,
    val loggingEndPointUrl: String? = null,
    val garteBexEndPointUrl: String? = null,
    val logging: Logging? = null,
    val experiments: List<Experiment>? = null,
    val targeting: Targeting? = null,
    val preloadEnabledAdapters: List<SDK>? = null,
    val customTargetingEnabled: Boolean = false,
    val enableBackfillAdRequestOnAdImpression: Boolean? = null,
    val loadAdSequential: Boolean = false,
)
