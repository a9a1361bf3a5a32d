/*
 * Wraps a rewarded interstitial ad from the Google Mobile Ads SDK behind the MediationRewardedAd
 * interface, with adType set to REWARDED_INTERSTITIAL. loadAd sends control down one of two paths.
 * In the S2S path, GAMS2SHelper supplies an ad string that becomes an AdManagerAdRequest. In the
 * direct path, the request comes from buildAdRequest. Both paths end in one load callback, which
 * stores the ad, wires up revenue reporting and full-screen events, and then takes its
 * MediationRewardedCallback from callback.onSuccess. That callback field is the single channel for
 * every later event, and destroy only drops the ad reference.
 */
package com.gartebex.sdk.mediation.gam

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.internal.obfuscated.PrecisionTypeMapper
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdLogger
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.EventType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationRewardedAd
import com.gartebex.sdk.mediation.MediationRewardedCallback
import com.gartebex.sdk.mediation.Reward
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue
import com.gartebex.sdk.mediation.util.logDebug

/**
 * Acts as both the mediation ad and the SDK's full-screen callback, so one object carries the
 * state for loading, showing and forwarding events.
 */
@Keep
class GAMRewardedInterstitialAd(
    private val configuration: MediationAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>
) : FullScreenContentCallback(), MediationRewardedAd {
    /**
     * Holds the loaded ad. A null value means no load has succeeded, the last load failed, or
     * destroy was called, and showAd refuses in each of these cases.
     */
    private var rewardedInterstitialAd: RewardedInterstitialAd? = null
    /**
     * Filled only by the safe cast of the onSuccess result. Until then, or if the cast fails, each
     * forwarded event does nothing.
     */
    override var mediationCallback: MediationRewardedCallback? = null
    override val ttl: Long
        get() = configuration.ttl
    override val adUnit: String
        get() = configuration.adUnitId
    override val adType: AdType
        get() = AdType.REWARDED_INTERSTITIAL
    override val sdk: SDK
        get() = SDK.GAM
    /**
     * Starts from the configuration's value and can be reassigned on this object without touching
     * the configuration.
     */
    override var eCPM: Double? = configuration.eCPM

    private fun loadAdS2S() {
        // Creates a helper for each load. Helper failures go straight to callback.onFailure with
        // "S2S: " added before the message.
        val gamS2SHelper = GAMS2SHelper()
        gamS2SHelper.loadAd(
            configuration,
            AdFormat.REWARDED_INTERSTITIAL,
            null,
            { adString ->
                val adRequest = AdManagerAdRequest.Builder()
                    .setAdString(adString)
                    .build()
                // Hands the ad-string request to the shared direct loader, so both paths go
                // through the same callbacks.
                loadAdDirect(adRequest)
            },
            { code, message ->
                callback.onFailure(AdError(code, "S2S: $message"))
            }
        )
    }

    private fun loadAdDirect(request: AdRequest? = null) {
        val context = configuration.context

        // Falls back to a request built from the configuration when the caller gives none.
        val adRequest = request ?: buildAdRequest(configuration, null)

        RewardedInterstitialAd.load(
            context,
            adUnit,
            adRequest,
            object : RewardedInterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    rewardedInterstitialAd = null
                    // Does not forward the SDK error. Every load failure becomes code 201 with a
                    // fixed message.
                    AdFailureNotifier.notifyLoadFailure(201, "Failed to load ad", callback)
                }

                override fun onAdLoaded(ad: RewardedInterstitialAd) {
                    rewardedInterstitialAd = ad
                    // The paid-event listener reports revenue normalized for this SDK to the
                    // mediation layer, then logs the unconverted values.
                    rewardedInterstitialAd?.onPaidEventListener = OnPaidEventListener { adValue: AdValue ->
                        mediationCallback?.onPaidEvent(
                            normalizeRevenue(adValue.valueMicros, SDK.GAM),
                            adUnit,
                            "GAM",
                            adValue.currencyCode,
                            PrecisionTypeMapper.toPrecisionType(adValue)
                        )
                        // Keeps the raw micros, currency and precision as strings for both the
                        // debug line and the event's extraParams.
                        val map = buildMap {
                            put("valueMicros", adValue.valueMicros.toString())
                            put("currencyCode", adValue.currencyCode)
                            put("precision", adValue.precisionType.toString())
                        }
                        map.toString().logDebug("ad impression ecpm")
                        AdLogger.logEvent(
                            reqId = this@GAMRewardedInterstitialAd.configuration.reqId,
                            eventType = EventType.AD_ECPM,
                            adType = adType,
                            placementId = configuration.placement.id,
                            adUnitId = adUnit,
                            sdk = sdk,
                            configuration = configuration,
                            extraParams = map
                        )
                    }
                    // Sets the full-screen callback before announcing success, so no show event
                    // can miss this object.
                    rewardedInterstitialAd?.fullScreenContentCallback =
                        this@GAMRewardedInterstitialAd
                    // Stores whatever onSuccess returns as the event channel. A result that is not
                    // a MediationRewardedCallback leaves the channel null.
                    mediationCallback =
                        callback.onSuccess(this@GAMRewardedInterstitialAd) as? MediationRewardedCallback
                }
            })
    }

    fun loadAd() {
        // Routes the load by configuration.enableGamS2S.
        if (configuration.enableGamS2S) loadAdS2S() else loadAdDirect()
    }

    override fun showAd(context: Context) {
        val ad = this.rewardedInterstitialAd
        val activity = context as? Activity
        // Both a loaded ad and an Activity context are required. If either is missing, showAd
        // reports code 202 and returns without showing.
        if (ad == null || activity == null) {
            AdFailureNotifier.notifyLoadFailure(202, "Failed to show ad", callback)
            return
        }

        // Attaches this object to the stored ad again just before show, so the show events come
        // here.
        rewardedInterstitialAd?.fullScreenContentCallback = this
        // Turns each earned reward into a Reward that carries only the SDK item's amount.
        ad.show(activity) { rewardItem ->
            mediationCallback?.onUserEarnedReward(Reward(rewardItem.amount))
        }

    }

    // Called when ad is shown.
    override fun onAdShowedFullScreenContent() {
        // Reports the SDK's "shown" event as the start of the video.
        mediationCallback?.onVideoStart()
    }

    // Called when ad fails to show.
    override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
        // Uses the same code 202 as showAd's own check and discards the SDK error details.
        AdFailureNotifier.notifyLoadFailure(202, "Failed to show ad", callback)
        super.onAdFailedToShowFullScreenContent(adError)
    }

    // Called when ad is dismissed.
    override fun onAdDismissedFullScreenContent() {
        // On dismissal, sends a dismissed event and then a video-complete event, in that order.
        mediationCallback?.onAdDismissed()
        mediationCallback?.onVideoComplete()
    }

    override fun onAdImpression() {
        mediationCallback?.onAdImpression()
        super.onAdImpression()
    }

    override fun onAdClicked() {
        mediationCallback?.onAdClicked()
        super.onAdClicked()
    }

    override fun destroy() {
        // Releases only the ad. The callback field keeps its value.
        rewardedInterstitialAd = null
    }
}
