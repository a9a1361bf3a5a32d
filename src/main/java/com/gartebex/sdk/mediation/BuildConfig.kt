package com.gartebex.sdk.mediation

/**
 * What the Android library build generates for this module.
 */
object BuildConfig {
    const val BUILD_TYPE = "release"
}
