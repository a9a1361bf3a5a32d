package com.gartebex.sdk.mediation

/**
 * Internal counterpart that reports whether initialization succeeded; a failure carries only a
 * text message.
 */
internal interface InitializationCompleteCallback {

    fun onInitializationSucceeded()

    fun onInitializationFailed(error: String)
}
