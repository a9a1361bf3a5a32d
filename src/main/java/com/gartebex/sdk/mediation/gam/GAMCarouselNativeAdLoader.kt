/*
 * Loads a GAM carousel native ad over S2S. loadCarouselAds supplies a list of ad responses, and
 * one native ad is loaded per response. Each load, whether it succeeds or fails, calls
 * onLoadFinished on a CarouselLoadCollector sized to the response count. Successes are added to
 * the collector's results before that call. The collector's builder wraps the results into a
 * GAMCarouselNativeAd, and its failure handler reports no fill.
 */
package com.gartebex.sdk.mediation.gam

import androidx.annotation.Keep
import com.google.android.gms.ads.AdFormat
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationCarouselNativeAd

@Keep
class GAMCarouselNativeAdLoader {

    fun loadCarouselNativeAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationCarouselNativeAd, MediationCallback>
    ) {
        // Without S2S no request is made; the failure is reported and the method returns.
        if (!configuration.enableGamS2S) {
            AdFailureNotifier.notifyLoadFailure(5, "GAM carousel native requires S2S", callback)
            return
        }

        // Native requests pass null sizes. S2S request errors skip the collector and reach
        // callback as an AdError prefixed with "S2S: ".
        loadCarouselAds(
            configuration = configuration,
            adFormat = AdFormat.NATIVE,
            sizes = null,
            onSuccess = { adResponses ->
                val collector = CarouselLoadCollector<GAMNativeAd>(
                    adResponses.size,
                    { results ->
                        GAMCarouselNativeAd(configuration, results).apply {
                            // The callback returned by onSuccess is set on the carousel, and the
                            // carousel's setter hands it to every child native ad.
                            mediationCallback = callback.onSuccess(this)
                        }
                    }
                ) {
                    // This is the collector's failure handler, separate from the S2S onError path
                    // below.
                    AdFailureNotifier.notifyLoadFailure(3, "No fill", callback)
                }
                adResponses.forEach { adResponse ->
                    GAMLoadedNativeAd.load(
                        configuration = configuration,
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
