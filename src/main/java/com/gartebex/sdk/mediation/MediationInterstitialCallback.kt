package com.gartebex.sdk.mediation

/**
 * Mediation Interstitial Ad callback allows the developer to intercept on events related to interstitial Ads
 */
interface MediationInterstitialCallback : MediationCallback {
    /**
     * onAdOpened is called when the interstitial ad responsible for showing the interstitial ad is opened on the screen
     */
    fun onAdOpened()

    /**
     * onAdClosed is called when the interstitial ad responsible for showing the interstitial ad is closed
     */
    fun onAdClosed()

}
