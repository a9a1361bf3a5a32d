/*
 * Receives the outcome of initialization: success, or failure carrying an error message.
 */
package com.gartebex.sdk.mediation

interface InitializationCompleteCallback {

    fun onInitializationSucceeded()

    fun onInitializationFailed(error: String)
}
