/*
 * Receives the bid result for an AmazonDirectRewardedAd. A failure fails the load with code 306
 * and the DTB message. A success stores the price, creates the interstitial with the ad as
 * listener and fetches it, and the ad's listener methods later report the render outcome.
 */
package com.gartebex.sdk.mediation.amazon_direct

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdInterstitial
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.SDKUtilities
import com.gartebex.sdk.mediation.amazon.calculateEcpm

class RewardedBidCallback(private val ad: AmazonDirectRewardedAd) : DTBAdCallback {
    override fun onFailure(error: AdError) {
        ad.callback.onFailure(com.gartebex.sdk.mediation.AdError(306, error.message))
    }

    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
        ad.ecpm = ad.configuration.calculateEcpm(dtbAdResponse)
        // Assigning the ad's lateinit field here is what makes its showAd usable.
        ad.interstitialAd = DTBAdInterstitial(ad.configuration.context, ad)
        ad.interstitialAd.fetchAd(SDKUtilities.getBidInfo(dtbAdResponse))
    }
}
