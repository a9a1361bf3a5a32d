/*
 * AmazonInterstitialAd is its own DTBAdCallback. Nothing happens until requestAd sends one bid
 * request, and Amazon's answer comes back to onFailure or onSuccess on this same object. Every
 * path ends by either starting a GAM interstitial load or reporting a failure to loadCallback. A
 * 304 failure is reported before any request is sent.
 */
package com.gartebex.sdk.mediation.amazon

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationInterstitialAd
import com.gartebex.sdk.mediation.gam.GAMInterstitialAd

/**
 * An Amazon interstitial: bids on the first size's slot, then loads the interstitial from GAM,
 * with the bid's display keys when there is a bid and GAM is the partner.
 */
internal class AmazonInterstitialAd(
    val mediationAdConfiguration: MediationAdConfiguration,
    val loadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationCallback>,
) : DTBAdCallback {
    /**
     * Without a first size this reports 304 and returns, so no bid request is made.
     */
    fun requestAd() {
        // A null adSize list and an empty one both give null here. Only the first entry's id is
        // bid on, and later sizes are ignored.
        val slot = mediationAdConfiguration.adSize?.firstOrNull()
        if (slot == null) {
            AdFailureNotifier.notifyLoadFailure(304, "Ad sizes absent", loadCallback)
            return
        }
        val request = DTBAdRequest(DTBAdNetworkInfo(DTBAdNetwork.OTHER))
        request.setSizes(DTBAdSize.DTBInterstitialAdSize(slot.id))
        // Passing this makes the bid's answer arrive at onFailure or onSuccess below.
        request.loadAd(this)
    }

    /**
     * A failed bid does not fail the load: GAM is still asked, with the configuration unchanged.
     */
    override fun onFailure(adError: AdError) {
        GAMInterstitialAd(mediationAdConfiguration, loadCallback).loadAd()
    }

    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
        // This is an exact, case-sensitive match, so a null partner or any other value takes the
        // 305 branch.
        if (mediationAdConfiguration.mmPartner == "GAM") {
            val configuration = mediationAdConfiguration.withAmazonKeys(dtbAdResponse.defaultDisplayAdsRequestCustomParams)
            GAMInterstitialAd(configuration, loadCallback).loadAd()
        } else {
            AdFailureNotifier.notifyLoadFailure(305, "Bidder partner undefined or unsupported", loadCallback)
        }
    }
}
