/*
 * Carries an error code and an optional message that defaults to null.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep

@Keep
data class AdError(val errorCode: Int, val errorMessage: String? = null)
