package com.gartebex.sdk.mediation

/**
 * Mediation AppOpen Ad callback allows the developer to intercept on events related to app open Ads
 */
interface MediationAppOpenCallback : MediationCallback {
    /**
     * onAdOpened is called when the app open ad is opened on the screen
     */
    fun onAdOpened()

    /**
     * onAdClosed is called when the app open ad is closed
     */
    fun onAdClosed()


    /**
     * onFailure gives additional information where the ad got failed.
     * @param adError will provide additional info the reason for error.
     */
    fun onFailure(adError: AdError?)
}
