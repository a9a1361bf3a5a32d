/*
 * Callbacks from the banner view to its owner for clicks and impressions.
 */
package com.gartebex.sdk.mediation.gartebex

internal interface GarteBexBannerViewListener {
    fun onAdClicked()
    fun onAdImpression()
}
