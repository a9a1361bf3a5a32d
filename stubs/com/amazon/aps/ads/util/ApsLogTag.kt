// Stand-in for Amazon APS's log-tag helpers (the APS SDK is not served here): the members this SDK calls.
@file:JvmName("ApsLogTag")

package com.amazon.aps.ads.util

/** The simple name of the receiver's class, as a log tag. */
val Any.TAG: String get() = javaClass.simpleName

@JvmName("tagOf")
fun Any.getTAG(): String = TAG
