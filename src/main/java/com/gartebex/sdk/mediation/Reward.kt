/*
 * Wraps a reward as one integer amount, passed to reward callbacks.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep

@Keep
data class Reward(val amount: Int)
