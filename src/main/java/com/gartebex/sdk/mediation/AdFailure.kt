package com.gartebex.sdk.mediation

class AdFailure(error: AdError) : AdResult() {
    /**
     * Holds the AdError of a failed load, fixed at construction.
     */
    val error = error
}
