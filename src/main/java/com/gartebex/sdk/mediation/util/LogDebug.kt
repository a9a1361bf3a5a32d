package com.gartebex.sdk.mediation.util

import android.util.Log

/**
 * Debug log of [message] under [tag], or under "log" when no tag is given.
 */
fun logDebug(message: String, tag: String = "") {
    Log.d(tag.ifEmpty { "log" }, message)
}
