package com.gartebex.sdk.mediation

/**
 * Loads one native ad of an ad network.
 */
interface NativeAdLoader {
    fun loadNativeAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>) {}

    fun loadNativeRewardAd(configuration: MediationAdConfiguration, callback: MediationAdLoadCallback<MediationNativeRewardAd, MediationCallback>) {}
}
