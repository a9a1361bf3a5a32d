/*
 * AdResult subclass typed Nothing that carries the AdError it was built with.
 */
package com.gartebex.sdk.mediation

class AdFailure(error: AdError) : AdResult<Nothing>() {
    val error = error
}
