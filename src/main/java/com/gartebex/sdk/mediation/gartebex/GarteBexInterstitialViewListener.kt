/*
 * Callbacks raised by the interstitial view for clicks, impressions, video progress and end cards.
 */
package com.gartebex.sdk.mediation.gartebex

interface GarteBexInterstitialViewListener {
    fun onAdClicked()
    fun onAdImpression()
    fun onVideoStarted()
    fun onVideoCompleted()
    fun onEndCardDisplayed(autoCloseSeconds: Int)
}
