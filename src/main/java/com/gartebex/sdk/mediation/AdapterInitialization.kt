/*
 * Suspends until the adapter reports through AdapterInitCallback, then returns the AdapterStatus
 * that callback resumes with.
 */
package com.gartebex.sdk.mediation

import android.content.Context
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun initializeAdapter(
    adapter: Adapter,
    context: Context,
    configuration: MediationConfiguration,
    sdk: SDK
): AdapterStatus {
    // Cancelling the caller ends this wait, but nothing here stops the adapter's own initializeSdk
    // work.
    return suspendCancellableCoroutine { continuation ->
        adapter.initializeSdk(
            context = context,
            configuration = configuration,
            callback = AdapterInitCallback(sdk, continuation, configuration)
        )
    }
}
