/*
 * Loads a GAM carousel banner over S2S. It resolves the banner sizes once and asks loadCarouselAds
 * for a list of ad responses. It then loads one banner per response with those same sizes. Every
 * per-response load reports to a shared CarouselLoadCollector. The collector is built with the
 * response count, a builder that wraps the loaded banners into a GAMCarouselBannerAd, and a
 * no-fill failure handler.
 */
package com.gartebex.sdk.mediation.gam

import androidx.annotation.Keep
import com.google.android.gms.ads.AdFormat
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationCarouselBannerAd
import com.gartebex.sdk.mediation.resolveAdSizes

@Keep
class GAMCarouselBannerAdLoader {
    
    fun loadCarouselBannerAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationCarouselBannerAd, MediationCallback>
    ) {
        // Without S2S no request is made: the failure goes straight to callback and the method
        // returns.
        if (!configuration.enableGamS2S) {
            AdFailureNotifier.notifyLoadFailure(5, "GAM carousel banner requires S2S", callback)
            return
        }
        
        val adSizes = resolveAdSizes(configuration.adaptiveAdWidth, configuration.adaptiveAdHeight, configuration)
        
        // A failure of the S2S request itself bypasses the collector and reaches callback as an
        // AdError whose message starts with "S2S: ".
        loadCarouselAds(
            configuration = configuration,
            adFormat = AdFormat.BANNER,
            sizes = adSizes,
            onSuccess = { adResponses ->
                val collector = CarouselLoadCollector<GAMLoadedBannerAd>(
                    adResponses.size,
                    { results ->
                        GAMCarouselBannerAd(configuration, results).apply {
                            // The callback returned by onSuccess is stored on the carousel, and
                            // the carousel's setter hands it to each child banner.
                            mediationCallback = callback.onSuccess(this)
                        }
                    }
                ) {
                    // This is the collector's failure handler. Each per-response load calls
                    // onLoadFinished whether it succeeds or fails, and a success adds its ad to
                    // results before that call.
                    AdFailureNotifier.notifyLoadFailure(3, "No fill", callback)
                }
                adResponses.forEach { adResponse ->
                    GAMLoadedBannerAd.load(
                        configuration = configuration,
                        sizes = adSizes,
                        adResponse = adResponse,
                        onSuccess = {
                            collector.results.add(it)
                            collector.onLoadFinished()
                        },
                        onFailure = {
                            collector.onLoadFinished()
                        }
                    )
                }
                
            },
            onError = { errorCode, errorMessage ->
                callback.onFailure(AdError(errorCode, "S2S: $errorMessage"))
            }
        )
    }
}
