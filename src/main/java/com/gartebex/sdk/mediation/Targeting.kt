/*
 * Carries a list of enabled targeting set names, which may be null.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep

@Keep
data class Targeting(
    val enabledTargetingSets: List<String>?
)
