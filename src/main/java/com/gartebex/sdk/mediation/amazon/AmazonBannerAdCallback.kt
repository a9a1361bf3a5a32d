package com.gartebex.sdk.mediation.amazon

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.sdk.mediation.gam.GAMBannerAd

/**
 * Without a bid the banner loads from GAM as it is; with one, from GAM with the bid's display keys
 * when GAM is the partner, else the load fails with 305.
 */
internal class AmazonBannerAdCallback(
    private val ad: AmazonBannerAd,
) : DTBAdCallback {
    override fun onFailure(adError: AdError) {
        GAMBannerAd(ad.mediationAdConfiguration, ad.loadCallback).loadAd()
    }

    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
        if (ad.mediationAdConfiguration.mmPartner == "GAM") {
            val configuration = ad.mediationAdConfiguration.withAmazonKeys(dtbAdResponse.defaultDisplayAdsRequestCustomParams)
            GAMBannerAd(configuration, ad.loadCallback).loadAd()
        } else {
            AdFailureNotifier.notifyLoadFailure(305, "Bidder partner undefined or unsupported", ad.loadCallback)
        }
    }
}
