package com.gartebex.sdk.mediation.amazon

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.sdk.mediation.gam.GAMUnifiedAdLoader

class AmazonUnifiedAdLoaderCallback(
    private val adLoader: AmazonUnifiedAdLoader,
) : DTBAdCallback {
    /**
     * A failed bid still goes on to GAM, so a bid error alone never ends the load.
     */
    override fun onFailure(adError: AdError) {
        // Without an Amazon bid, request GAM without Amazon targeting keys
        GAMUnifiedAdLoader(adLoader.configuration, adLoader.loadCallback).loadUnifiedAd()
    }

    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
        // Only GAM takes Amazon keys as targeting. Any other partner fails the load with code 305
        // and never requests an ad.
        if (adLoader.configuration.mmPartner == "GAM") {
            // Forward the first value of each Amazon bid key as GAM targeting
            val keywords = buildMap<String, String?> {
                // A key missing from the response maps to null. A present list must be non-empty,
                // or get(0) throws.
                put(
                    "amzn_b",
                    dtbAdResponse.defaultDisplayAdsRequestCustomParams["amzn_b"]?.get(0)
                )
                put(
                    "amzn_h",
                    dtbAdResponse.defaultDisplayAdsRequestCustomParams["amzn_h"]?.get(0)
                )
                put(
                    "amznslots",
                    dtbAdResponse.defaultDisplayAdsRequestCustomParams["amznslots"]?.get(0)
                )
                put(
                    "amznp",
                    dtbAdResponse.defaultDisplayAdsRequestCustomParams["amznp"]?.get(0)
                )
            }
            GAMUnifiedAdLoader(adLoader.configuration, adLoader.loadCallback).loadUnifiedAd(
                keywords
            )
        } else {
            AdFailureNotifier.notifyLoadFailure(
                305,
                "Bidder partner undefined or unsupported",
                adLoader.loadCallback
            )
        }
    }
}
