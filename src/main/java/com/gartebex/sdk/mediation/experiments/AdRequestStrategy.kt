/*
 * Pairs each ad request strategy with its stored one-letter code.
 */
package com.gartebex.sdk.mediation.experiments

import androidx.annotation.Keep

@Keep
internal enum class AdRequestStrategy(val value: String) {
    PARALLEL("P"),
    SEQUENTIAL("S")
}
