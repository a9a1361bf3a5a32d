package com.gartebex.sdk.mediation

/**
 * Creates the adapter of an ad network, or null when there is none.
 */
internal interface AdapterFactory {
    fun createAdapter(sdk: SDK): Adapter?
}
