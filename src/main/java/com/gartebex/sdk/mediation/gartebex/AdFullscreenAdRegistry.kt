/*
 * Keeps fullscreen ads in one process-wide map that is safe for concurrent access, keyed by
 * string.
 */
package com.gartebex.sdk.mediation.gartebex

import java.util.concurrent.ConcurrentHashMap

internal object AdFullscreenAdRegistry {
    /**
     * JvmField exposes the map to Java as a plain static field with no getter.
     */
    @JvmField
    val ads = ConcurrentHashMap<String, AdFullscreenAd>()
}
