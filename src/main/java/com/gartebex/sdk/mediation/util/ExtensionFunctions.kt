/*
 * String extensions write the receiver to Android's debug log under tag "log".
 */
package com.gartebex.sdk.mediation.util

import android.util.Log

fun String.logDebug(prefix: String) {
    Log.d("log", "$prefix $this")
}

fun String.logDebug() {
    // An empty prefix still leaves a leading space before the text.
    this.logDebug("")
}
