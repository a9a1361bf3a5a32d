package com.gartebex.sdk.mediation.gartebex

/**
 * Declares no members; it only names the type GarteBexRestAdapterImpl implements.
 */
interface GarteBexRestAdapter {
}
