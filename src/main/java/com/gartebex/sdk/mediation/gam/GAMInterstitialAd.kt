/*
 * Wraps an Ad Manager interstitial as a mediation interstitial. loadAd either loads straight from
 * Ad Manager or first runs a server-to-server step whose ad string then drives the same direct
 * load. The class is its own load callback, so results go to the load callback passed in. On
 * success it stores the ad, installs listeners that forward to mediationCallback, then hands
 * itself over and keeps the callback returned.
 */
package com.gartebex.sdk.mediation.gam

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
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
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationInterstitialAd
import com.gartebex.sdk.mediation.MediationInterstitialCallback
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue
import com.gartebex.sdk.mediation.util.logDebug

@Keep
internal class GAMInterstitialAd(
    private val configuration: MediationAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationInterstitialAd, MediationCallback>,
) : AdManagerInterstitialAdLoadCallback(),
    MediationInterstitialAd {
    override val adType: AdType
        get() = AdType.INTERSTITIAL

    override val sdk: SDK
        get() = SDK.GAM

    override val ttl: Long
        get() = configuration.ttl

    override val adUnit: String
        get() = configuration.adUnitId

    /**
     * Seeded from the configuration; nothing in this class updates it when paid events arrive.
     */
    override var eCPM: Double? = configuration.eCPM

    /**
     * Null until onAdLoaded stores what the load callback returns; events before then, or when
     * that value is not a MediationInterstitialCallback, are not forwarded.
     */
    override var mediationCallback: MediationInterstitialCallback? = null

    /**
     * Set only in onAdLoaded, so calling showAd before a successful load throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var interstitialAd: AdManagerInterstitialAd

    fun loadAd() {
        // Both paths end in loadAdDirect, except an S2S failure, which goes straight to the load
        // callback.
        if (configuration.enableGamS2S) {
            loadAdS2S()
        } else {
            loadAdDirect()
        }
    }

    private fun loadAdDirect(adRequest: AdManagerAdRequest? = null) {
        // A null request means the plain path, which builds one from the configuration; the S2S
        // path passes its own request carrying the ad string.
        val builder = adRequest ?: buildAdRequest(configuration, null)
        AdManagerInterstitialAd.load(
            configuration.context,
            configuration.adUnitId,
            builder,
            this,
        )
    }

    private fun loadAdS2S() {
        // Only the helper's response string is used, set as the ad string of an otherwise empty
        // request; failure messages get an "S2S: " prefix to tell them from direct load errors.
        GAMS2SHelper().loadAd(
            configuration = configuration,
            adType = AdFormat.INTERSTITIAL,
            sizes = null,
            onSuccess = { adManagerResponse ->
                val s2sRequest =
                    AdManagerAdRequest
                        .Builder()
                        .setAdString(adManagerResponse)
                        .build()
                loadAdDirect(s2sRequest)
            },
            onFailure = { code, message ->
                callback.onFailure(AdError(code, "S2S: $message"))
            },
        )
    }

    override fun onAdLoaded(ad: AdManagerInterstitialAd) {
        super.onAdLoaded(ad)
        interstitialAd = ad
        // Each paid event goes to mediationCallback with revenue normalized from micros, and is
        // also logged as AD_ECPM with raw micros, currency and precision, even when no mediation
        // callback is set.
        interstitialAd.setOnPaidEventListener { adValue ->
            mediationCallback?.let { callback ->
                val eCPM = adValue.valueMicros.normalizeRevenue(SDK.GAM)
                val currencyCode = adValue.currencyCode
                callback.onPaidEvent(
                    revenue = eCPM,
                    adUnitId = configuration.adUnitId,
                    network = "GAM",
                    currency = currencyCode,
                    precisionType = PrecisionTypeMapper.toPrecisionType(adValue),
                )
            }

            val ecpmData =
                mutableMapOf(
                    "valueMicros" to "${adValue.valueMicros}",
                    "currencyCode" to adValue.currencyCode,
                    "precision" to "${adValue.precisionType}",
                ).toMap()
            ecpmData.toString().logDebug("ad impression ecpm")
            AdLogger.logEvent(
                configuration.reqId,
                EventType.AD_ECPM,
                adType,
                configuration.placement.id,
                configuration.adUnitId,
                sdk,
                configuration,
                ecpmData,
            )
        }
        // Shown maps to opened and dismissed to closed; impressions and clicks pass through
        // unchanged.
        interstitialAd.fullScreenContentCallback =
            object : FullScreenContentCallback() {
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
        // Listeners are installed before the hand-off so they are in place by the time the caller
        // can show the ad.
        mediationCallback = callback.onSuccess(this) as? MediationInterstitialCallback
    }

    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        // Ad Manager's error code and message pass through unchanged.
        callback.onFailure(AdError(loadAdError.code, loadAdError.message))
    }

    override fun showAd(context: Context) {
        // Showing needs an Activity; any other context is reported as a failure through the load
        // callback instead of throwing.
        if (context is Activity) {
            interstitialAd.show(context)
        } else {
            AdFailureNotifier.notifyLoadFailure(101, "Activity context is required", callback)
        }
    }

    override fun destroy() {
    }
}
