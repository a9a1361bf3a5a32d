package com.gartebex.sdk.mediation

/**
 * Mediation ad load callback that receives the result of loading an ad
 */
interface MediationAdLoadCallback<in MediationAdT, out MediationCallbackT> {
    /**
     * onSuccess is called when the ad has been successfully loaded with the loaded [ad]
     */
    fun onSuccess(ad: MediationAdT): MediationCallbackT?

    /**
     * OnFailure is called when the mediation ad fails to load. The [error] will give the reason for loading failed
     */
    fun onFailure(error: AdError?)
}
