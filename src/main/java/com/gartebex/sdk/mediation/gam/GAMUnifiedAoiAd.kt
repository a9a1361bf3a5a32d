/*
 * Presents a Google Ad Manager interstitial through the mediation layer's app-open contract, typed
 * as UNIFIED_AOI. loadAd passes this object as the load callback, so the outcome arrives in
 * onAdLoaded or onAdFailedToLoad. On success the ad is stored and revenue and full-screen
 * listeners are attached to it. The callback returned by onSuccess then receives the ad's events.
 * showAd relies on that stored ad.
 */
package com.gartebex.sdk.mediation.gam

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd
import com.google.android.gms.ads.admanager.AdManagerInterstitialAdLoadCallback
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.internal.obfuscated.PrecisionTypeMapper
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdLogger
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.EventType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationAppOpenAd
import com.gartebex.sdk.mediation.MediationAppOpenCallback
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue

@Keep
class GAMUnifiedAoiAd(
    private val configuration: MediationAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationAppOpenAd, MediationCallback>
) : AdManagerInterstitialAdLoadCallback(), MediationAppOpenAd {

    /**
     * Assigned only in onAdLoaded. Reading it earlier, as showAd would before a successful load,
     * throws UninitializedPropertyAccessException.
     */
    lateinit var interstitialAd: AdManagerInterstitialAd

    override val adType: AdType
        get() = AdType.UNIFIED_AOI
    override val sdk: SDK
        get() = SDK.GAM
    override val ttl: Long = configuration.ttl
    override var eCPM: Double? = configuration.eCPM
    /**
     * Stays null until onSuccess returns a MediationAppOpenCallback, and until then every
     * forwarding call below is skipped by the safe call.
     */
    override var mediationCallback: MediationAppOpenCallback? = null

    fun loadAd() {
        val adRequest = buildAdRequest(configuration, null)
        AdManagerInterstitialAd.load(configuration.context, configuration.adUnitId, adRequest, this)
    }

    override fun onAdLoaded(interstitialAd: AdManagerInterstitialAd) {
        super.onAdLoaded(interstitialAd)
        this.interstitialAd = interstitialAd
        // The listener reads mediationCallback when each paid event fires, so it sees the callback
        // assigned after onSuccess below. The AD_ECPM log entry is written even if that callback
        // is null.
        interstitialAd.onPaidEventListener = OnPaidEventListener {
            mediationCallback?.onPaidEvent(
                it.valueMicros.normalizeRevenue(SDK.GAM),
                configuration.adUnitId,
                "GAM",
                it.currencyCode,
                PrecisionTypeMapper.toPrecisionType(it)
            )
            AdLogger.logEvent(
                configuration.reqId, EventType.AD_ECPM, adType, configuration.placement.id,
                configuration.adUnitId, sdk, configuration, mapOf(
                    "valueMicros" to it.valueMicros.toString(),
                    "currencyCode" to it.currencyCode,
                    "precision" to it.precisionType.toString(),
                )
            )
        }
        // A callback that is not a MediationAppOpenCallback leaves mediationCallback null, so the
        // ad still loads but no lifecycle or revenue events reach the caller.
        mediationCallback = callback.onSuccess(this) as? MediationAppOpenCallback
        // Attached after onSuccess. The four overrides map impression, showing, dismissal and
        // click one-to-one onto the mediation callback.
        interstitialAd.fullScreenContentCallback = object : FullScreenContentCallback() {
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
        }
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        super.onAdFailedToLoad(adError)
        // Only the code and message of the load error are passed on.
        callback.onFailure(AdError(adError.code, adError.message))
    }

    override fun showAd(context: Context) {
        // Without an Activity nothing is shown. The failure goes through AdFailureNotifier to the
        // load callback with code 101, not to mediationCallback.
        if (context is Activity)
            interstitialAd.show(context)
        else
            AdFailureNotifier.notifyLoadFailure(
                101,
                "Activity context is required",
                callback
            )
    }

    override fun destroy() {
        // nothing to do here
    }
}
