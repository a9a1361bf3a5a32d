/*
 * Wraps a rewarded ad from the Google Mobile Ads SDK behind the MediationRewardedAd interface.
 * loadAd either loads directly with a request from buildAdRequest, or first fetches an ad string
 * through GAMS2SHelper and then loads with that string. When a load succeeds, the instance
 * registers itself as the ad's full-screen callback and attaches a paid-event listener. It then
 * stores the MediationRewardedCallback returned by callback.onSuccess, and every later event is
 * forwarded through that one field. showAd only works after a successful load, and destroy only
 * drops the ad reference.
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
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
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
 * Extends FullScreenContentCallback so that this same object receives the show lifecycle events it
 * relays to mediationCallback.
 */
@Keep
class GAMRewardedAd(
    private val configuration: MediationAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>
) : FullScreenContentCallback(), MediationRewardedAd {
    /**
     * Holds the loaded ad. It is null before a load succeeds, after a load fails and after
     * destroy, and showAd treats null as not ready.
     */
    private var rewardedAd: RewardedAd? = null
    /**
     * Set from the value that callback.onSuccess returns. If that value is not a
     * MediationRewardedCallback, the field stays null and every forwarded event is skipped.
     */
    override var mediationCallback: MediationRewardedCallback? = null
    override val ttl: Long
        get() = configuration.ttl
    override val adUnit: String
        get() = configuration.adUnitId
    override val adType: AdType
        get() = AdType.REWARDED
    override val sdk: SDK
        get() = SDK.GAM
    /**
     * Copied from the configuration when the object is built, so later assignments change only
     * this object.
     */
    override var eCPM: Double? = configuration.eCPM

    private fun loadAdS2S() {
        // Uses a new helper for each load. On failure, the helper's code passes through unchanged
        // and its message gets a prefix, so "timeout" becomes "S2S: timeout".
        val gamS2SHelper = GAMS2SHelper()
        gamS2SHelper.loadAd(
            configuration,
            AdFormat.REWARDED,
            null,
            { adString ->
                val adRequest = AdManagerAdRequest.Builder()
                    .setAdString(adString)
                    .build()
                // Sends the S2S path through the direct loader, so both paths share the same load
                // callbacks and paid-event wiring.
                loadAdDirect(adRequest)
            },
            { code, message ->
                callback.onFailure(AdError(code, "S2S: $message"))
            }
        )
    }

    private fun loadAdDirect(request: AdRequest? = null) {
        val context = configuration.context

        // When no request is passed in, as on the non-S2S path, a request is built from the
        // configuration.
        val adRequest = request ?: buildAdRequest(configuration, null)
        RewardedAd.load(
            context,
            adUnit,
            adRequest,
            object : RewardedAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    rewardedAd = null
                    // The SDK's LoadAdError is dropped, and every load failure is reported with
                    // the fixed code 201.
                    AdFailureNotifier.notifyLoadFailure(201, "Failed to load ad", callback)
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad
                    // On each paid event, sends the normalized revenue to mediationCallback first,
                    // then logs the raw values as an AD_ECPM event.
                    rewardedAd?.onPaidEventListener = OnPaidEventListener { adValue: AdValue ->
                        mediationCallback?.onPaidEvent(
                            normalizeRevenue(adValue.valueMicros, SDK.GAM),
                            adUnit,
                            "GAM",
                            adValue.currencyCode,
                            PrecisionTypeMapper.toPrecisionType(adValue)
                        )
                        // Stores the raw micros, currency and precision as strings, so the same
                        // map serves both the debug log and the extraParams of the event.
                        val map = buildMap {
                            put("valueMicros", adValue.valueMicros.toString())
                            put("currencyCode", adValue.currencyCode)
                            put("precision", adValue.precisionType.toString())
                        }
                        map.toString().logDebug("ad impression ecpm")
                        AdLogger.logEvent(
                            reqId = this@GAMRewardedAd.configuration.reqId,
                            eventType = EventType.AD_ECPM,
                            adType = adType,
                            placementId = configuration.placement.id,
                            adUnitId = this@GAMRewardedAd.adUnit,
                            sdk = sdk,
                            configuration = configuration,
                            extraParams = map
                        )
                    }
                    // Registers this object before onSuccess runs, so that show events are already
                    // routed here when the mediation layer first gets the ad.
                    rewardedAd?.fullScreenContentCallback = this@GAMRewardedAd
                    // Calls onSuccess last, so the ad is fully wired before anyone can show it.
                    mediationCallback =
                        callback.onSuccess(this@GAMRewardedAd) as? MediationRewardedCallback
                }
            })
    }

    fun loadAd() {
        // The configuration flag alone chooses between the S2S path and the direct path.
        if (configuration.enableGamS2S) loadAdS2S() else loadAdDirect()
    }

    override fun showAd(context: Context) {
        val ad = this.rewardedAd
        val activity = context as? Activity
        // Showing needs both a loaded ad and an Activity. A missing ad or any non-Activity context
        // is reported with code 202 and nothing is shown.
        if (ad == null || activity == null) {
            AdFailureNotifier.notifyLoadFailure(202, "Failed to show ad", callback)
            return
        }

        rewardedAd?.fullScreenContentCallback = this
        // Passes only the reward amount from the SDK's reward item into Reward.
        ad.show(activity) { rewardItem ->
            mediationCallback?.onUserEarnedReward(Reward(rewardItem.amount))
        }
    }

    // Called when ad is shown.
    override fun onAdShowedFullScreenContent() {
        // Maps the SDK's "shown" event to a video start.
        mediationCallback?.onVideoStart()
    }

    // Called when ad fails to show.
    override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
        // Reports the failure with the fixed code 202, which is the same code showAd uses, and
        // drops the SDK error details.
        AdFailureNotifier.notifyLoadFailure(202, "Failed to show ad", callback)
        super.onAdFailedToShowFullScreenContent(adError)
    }

    // Called when ad is dismissed.
    override fun onAdDismissedFullScreenContent() {
        // On dismissal, reports the ad as dismissed and then as complete, in that order.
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
        // Clears only the ad. mediationCallback is kept, so events already queued can still reach
        // it.
        rewardedAd = null
    }
}
