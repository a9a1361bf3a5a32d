package com.gartebex.sdk.mediation.util

import android.util.Log

/**
 * Debug log of the SDK's own events under [tag].
 */
fun sdkLog(tag: String, message: String) {
    Log.d(tag, message)
}

/**
 * Debug log of [message] under [tag], or under "log" when the tag is empty.
 */
fun logWithTag(message: String, tag: String) {
    Log.d(tag.ifEmpty { "log" }, message)
}
