package com.gartebex.internal.obfuscated

import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.MediationAdLoadCallback

/**
 * Reports a failed load to the adapter's load callback.
 */
object AdFailureNotifier {
    fun notifyLoadFailure(code: Int, message: String, callback: MediationAdLoadCallback<*, *>?) {
        callback?.onFailure(AdError(code, message))
    }
}
