package com.gartebex.sdk.mediation

/**
 * Listener for app open ads.
 */
internal class AppOpenAdListener(private val mediationManager: GarteBexMediationManager) : MediationAdListener() {
    /**
     * Called when an app open ad is successfully loaded.
     * Saves the loaded ad to the mediation manager.
     * @param ad The loaded MediationAppOpenAd.
     */
    override fun onAppOpenAdLoaded(ad: MediationAppOpenAd) {
        // The base handler runs first. Each loaded ad then replaces any earlier one held by the
        // mediation manager.
        super.onAppOpenAdLoaded(ad)
        mediationManager.appOpenAd = ad
    }

    /**
     * Called when an ad fails to load. Currently, this method does nothing.
     * @param adError The error that occurred.
     */
    override fun onFailure(adError: AdError) {
    }
}
