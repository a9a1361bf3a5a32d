/*
 * Describes a fullscreen ad as its hosting activity uses it: the ad builds its view, is told when
 * it is presented and dismissed, and supplies UI, orientation and reward settings.
 */
package com.gartebex.sdk.mediation.gartebex

import android.content.Context

internal interface AdFullscreenAd {
    fun createAdView(context: Context): GarteBexInterstitialAdView?
    val instanceId: String?
    fun onAdPresented()
    fun onAdDismissed()
    fun resolvedUiConfig(): ResolvedUiConfig
    fun orientationPreference(): AdOrientationPreference
    /**
     * Returns null when the ad has no reward configuration.
     */
    fun rewardConfig(): RewardConfig?
    fun attachActivityCallbacks(callbacks: FullscreenAdActivityCallbacks)
    fun detachActivityCallbacks(callbacks: FullscreenAdActivityCallbacks)
}
