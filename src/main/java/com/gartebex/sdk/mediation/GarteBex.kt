package com.gartebex.sdk.mediation

/**
 * The SDK's public entry.
 */
object GarteBex {
    /**
     * The remote configuration as the SDK loaded it; null until the SDK is initialised.
     */
    var adConfigurationProvider: AdConfigurationProvider? = null
        internal set
}
