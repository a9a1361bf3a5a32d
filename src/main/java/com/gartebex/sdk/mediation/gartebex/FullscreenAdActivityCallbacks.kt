/*
 * Callbacks for video start, video completion, and end card display with its auto-close seconds.
 */
package com.gartebex.sdk.mediation.gartebex

internal interface FullscreenAdActivityCallbacks {

    fun onVideoStarted()

    fun onVideoCompleted()

    fun onEndCardDisplayed(autoCloseSeconds: Int)
}
