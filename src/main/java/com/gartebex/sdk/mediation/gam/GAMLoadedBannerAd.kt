/*
 * Loads one Ad Manager banner view from a pre-fetched ad string and wraps it as a mediation banner
 * once it has loaded. Because the constructor is private, the companion load is the only way to
 * get an instance. It builds the view with the unit and sizes, wraps it, attaches a listener, and
 * only then starts the load. Success installs a paid-event listener and passes the wrapper to
 * onSuccess. Failure destroys the view and calls onFailure with no error detail.
 */
package com.gartebex.sdk.mediation.gam

import android.util.Log
import android.view.View
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.gartebex.internal.obfuscated.PrecisionTypeMapper
import com.gartebex.sdk.mediation.AdLogger
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.EventType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue

internal class GAMLoadedBannerAd private constructor(
    configuration: MediationAdConfiguration,
    private val adManagerView: AdManagerAdView,
) : MediationBannerAd {
    override val view: View
        get() = adManagerView

    override val adType: AdType
        get() = AdType.BANNER

    override val sdk: SDK
        get() = SDK.GAM

    override val ttl: Long = configuration.ttl

    /**
     * Starts at the configured value and is overwritten with the normalized revenue on every paid
     * event.
     */
    override var eCPM: Double? = configuration.eCPM

    override val adUnit: String = configuration.adUnitId

    /**
     * Null until whoever receives the ad in onSuccess assigns it; clicks, impressions and paid
     * callbacks before that are dropped, though paid events are still logged.
     */
    override var mediationCallback: MediationCallback? = null

    /**
     * The only cleanup; ads that failed to load were already destroyed inside load, so callers
     * only need this for ads passed to onSuccess.
     */
    override fun destroy() {
        adManagerView.destroy()
    }

    companion object {
        fun load(
            configuration: MediationAdConfiguration,
            sizes: Array<AdSize>,
            adResponse: String,
            onSuccess: (GAMLoadedBannerAd) -> Unit,
            onFailure: () -> Unit,
        ) {
            val adManagerView =
                AdManagerAdView(configuration.context).apply {
                    adUnitId = configuration.adUnitId
                    setAdSizes(*sizes)
                }

            // The wrapper is created before the listener so the listener's closures can reach it.
            val ad = GAMLoadedBannerAd(configuration, adManagerView)

            adManagerView.adListener =
                object : AdListener() {
                    override fun onAdLoaded() {
                        // The paid-event listener is attached only after a successful load, just
                        // before the wrapper is handed out.
                        adManagerView.setOnPaidEventListener { adValue ->
                            onPaidEvent(ad, configuration, adValue)
                        }
                        onSuccess(ad)
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        Log.d("GAMCarouselBannerAd", "Failed to load carousel slot: ${error.message}")
                        // The view is destroyed here and never handed out, so the caller has
                        // nothing to clean up on failure.
                        adManagerView.destroy()
                        onFailure()
                    }

                    override fun onAdClicked() {
                        ad.mediationCallback?.onAdClicked()
                    }

                    override fun onAdImpression() {
                        ad.mediationCallback?.onAdImpression()
                    }

                    // Plain helper on the listener object, not a callback override; it both
                    // updates the wrapper's eCPM and reports the event.
                    fun onPaidEvent(
                        ad: GAMLoadedBannerAd,
                        configuration: MediationAdConfiguration,
                        adValue: AdValue,
                    ) {
                        val eCPM = adValue.valueMicros.normalizeRevenue(SDK.GAM)
                        ad.eCPM = eCPM
                        // A null normalized revenue sets ad.eCPM to null, while the callback
                        // receives 0.0 in its place.
                        ad.mediationCallback?.let {
                            val currencyCode = adValue.currencyCode
                            it.onPaidEvent(
                                revenue = eCPM ?: 0.0,
                                adUnitId = configuration.adUnitId,
                                network = "GAM",
                                currency = currencyCode,
                                precisionType = PrecisionTypeMapper.toPrecisionType(adValue),
                            )
                        }
                        AdLogger.logEvent(
                            configuration.reqId,
                            EventType.AD_ECPM,
                            ad.adType,
                            configuration.placement.id,
                            configuration.adUnitId,
                            ad.sdk,
                            configuration,
                            mutableMapOf(
                                "valueMicros" to "${adValue.valueMicros}",
                                "currencyCode" to adValue.currencyCode,
                                "precision" to "${adValue.precisionType}",
                            ).toMap(),
                        )
                    }
                }

            val adRequest =
                AdManagerAdRequest.Builder()
                    .setAdString(adResponse)
                    .build()

            // Loading starts only after the listener is set, so no load result can be missed.
            adManagerView.loadAd(adRequest)
        }
    }
}
