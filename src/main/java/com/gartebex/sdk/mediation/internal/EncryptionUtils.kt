/*
 * Library-restricted helper object whose validateContext returns without reading or checking the
 * given context.
 */
package com.gartebex.sdk.mediation.internal

import android.content.Context
import androidx.annotation.RestrictTo

@RestrictTo(RestrictTo.Scope.LIBRARY)
object EncryptionUtils {
    fun validateContext(context: Context) {
    }
}
