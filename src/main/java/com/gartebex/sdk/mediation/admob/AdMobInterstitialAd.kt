/*
 * Loads an AdMob interstitial and adapts it to the mediation interstitial interface. loadAd passes
 * this object in as the load callback. onAdLoaded stores the ad, hooks up its paid-event listener,
 * gets a MediationInterstitialCallback from the load callback and attaches full-screen callbacks
 * that send impression, open, close and click to it. onAdFailedToLoad turns the SDK error into an
 * AdError. showAd reads the stored ad, so onAdLoaded must have run first.
 */
package com.gartebex.sdk.mediation.admob

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.sdk.mediation.toPrecisionType
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdLogger
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.EventType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationInterstitialAd
import com.gartebex.sdk.mediation.MediationInterstitialCallback
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue
import com.gartebex.sdk.mediation.gam.buildAdRequest

@Keep
internal class AdMobInterstitialAd(
    private val configuration: MediationAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationInterstitialAd, MediationCallback>
) : InterstitialAdLoadCallback(), MediationInterstitialAd {
    override val adType = AdType.INTERSTITIAL
    override val sdk = SDK.ADMOB
    /**
     * Captured once at construction, not read on each access.
     */
    override val ttl: Long = configuration.ttl
    override val adUnit: String? get() = configuration.adUnitId
    override var eCPM: Double? = configuration.eCPM
    /**
     * Set only in onAdLoaded; reading it earlier, as showAd does, throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var interstitialAd: InterstitialAd
    override var mediationCallback: MediationInterstitialCallback? = null

    fun loadAd() = InterstitialAd.load(
        configuration.context,
        configuration.adUnitId,
        buildAdRequest(configuration, null),
        this
    )

    override fun onAdLoaded(ad: InterstitialAd) {
        super.onAdLoaded(ad)
        interstitialAd = ad

        // Each paid event goes to the mediation callback, labelled with sdk.name as the network,
        // and to AdLogger as AD_ECPM with the raw micros, currency and precision.
        ad.setOnPaidEventListener { adValue ->
            mediationCallback?.onPaidEvent(
                revenue = adValue.valueMicros.normalizeRevenue(sdk),
                adUnitId = configuration.adUnitId,
                network = sdk.name,
                currency = adValue.currencyCode,
                precisionType = adValue.precisionType.toPrecisionType()
            )

            AdLogger.logEvent(
                reqId = configuration.reqId,
                eventType = EventType.AD_ECPM,
                adType = adType,
                placementId = configuration.placement.id,
                adUnitId = configuration.adUnitId,
                sdk = sdk,
                configuration = configuration,
                extraParams = mapOf(
                    "valueMicros" to adValue.valueMicros.toString(),
                    "currencyCode" to adValue.currencyCode,
                    "precision" to adValue.precisionType.toString()
                )
            )
        }
        // The safe cast gives null when onSuccess returns a callback that is not a
        // MediationInterstitialCallback, and then every event passed on below is dropped.
        mediationCallback = callback.onSuccess(this) as? MediationInterstitialCallback
        // Registered after onSuccess, but each handler reads mediationCallback when the event
        // fires, so it uses whatever value the property holds at that moment.
        interstitialAd.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdImpression() {
                super.onAdImpression()
                mediationCallback?.onAdImpression()
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
                mediationCallback?.onAdOpened()
            }

            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                mediationCallback?.onAdClosed()
            }

            override fun onAdClicked() {
                super.onAdClicked()
                mediationCallback?.onAdClicked()
            }
        })
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        // Code and message are copied from the LoadAdError into the mediation AdError. Unlike the
        // banner, every failure is passed on, since this class has no refresh path.
        callback.onFailure(AdError(loadAdError.code, loadAdError.message))
    }

    /**
     * Showing needs an Activity; any other Context is reported to the load callback through
     * AdFailureNotifier and nothing is shown.
     */
    override fun showAd(context: Context) =
        if (context is Activity) interstitialAd.show(context)
        else AdFailureNotifier.notifyLoadFailure(101, "Activity context is required", callback)

    override fun destroy() {}
}
