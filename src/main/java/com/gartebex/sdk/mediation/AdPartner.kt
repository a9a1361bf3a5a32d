package com.gartebex.sdk.mediation

import androidx.annotation.Keep

/**
 * An ad network of the remote config; an unknown `sdk` reads as null.
 */
@Keep
data class AdPartner(
    val name: String?,
    val sdk: SDK?,
    val isEnabled: Boolean,
    val isInitialized: Boolean? = false,
    val contentRating: String? = null,
    val settings: Settings,
)
