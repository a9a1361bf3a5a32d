package com.gartebex.sdk.mediation

import android.view.View

/**
 * Interface for creatives that can start/stop viewability tracking.
 */
interface ViewabilityTrackableAd {
    /**
     * The view is given only when starting. Stopping takes just a reason.
     */
    fun startViewabilityTracking(view: View)
    fun stopViewabilityTracking(reason: String)
}
