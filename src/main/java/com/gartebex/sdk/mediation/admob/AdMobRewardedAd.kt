/*
 * Loads and shows one rewarded ad through RewardedAd and relays its lifecycle to the mediation
 * layer. loadAd must run first. On success it keeps the RewardedAd, attaches paid-event reporting
 * and registers this object as the full-screen callback. It then stores the
 * MediationRewardedCallback returned by onSuccess. showAd needs an Activity context; after it,
 * rewards, show and dismiss events, clicks and impressions all go through that stored callback.
 * Load failures are reported as code 201, and show failures as 202 through the same load-failure
 * notifier.
 */
package com.gartebex.sdk.mediation.admob

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.internal.obfuscated.PrecisionTypeMapper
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
import com.gartebex.sdk.mediation.gam.buildAdRequest

@Keep
class AdMobRewardedAd(
    private val configuration: MediationAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>,
) : FullScreenContentCallback(),
    MediationRewardedAd {
    override val adType: AdType = AdType.REWARDED
    /**
     * Null until a load succeeds and onSuccess returns a MediationRewardedCallback; every forward
     * below is skipped while it is null.
     */
    override var mediationCallback: MediationRewardedCallback? = null
    override val sdk: SDK = SDK.ADMOB
    override val ttl: Long = configuration.ttl
    override var eCPM: Double? = configuration.eCPM

    /**
     * Non-null only after a successful load and before destroy.
     */
    private var rewardedAd: RewardedAd? = null

    override val adUnit: String? get() = configuration.adUnitId

    fun loadAd() {
        RewardedAd.load(
            configuration.context,
            configuration.adUnitId,
            buildAdRequest(configuration, null),
            object : RewardedAdLoadCallback() {
                // The LoadAdError's details are not passed on; the caller always receives code
                // 201.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    rewardedAd = null
                    AdFailureNotifier.notifyLoadFailure(
                        201,
                        "Failed to load ad",
                        callback,
                    )
                }

                override fun onAdLoaded(ad: RewardedAd) {
                    rewardedAd = ad

                    rewardedAd?.setOnPaidEventListener { adValue ->
                        reportPaidEvent(this@AdMobRewardedAd, adValue)
                    }
                    // Registered before onSuccess so that any show that follows reports its events
                    // to this object.
                    rewardedAd?.fullScreenContentCallback = this@AdMobRewardedAd
                    // If onSuccess returns a MediationCallback of another type, the cast yields
                    // null and later events are dropped.
                    mediationCallback = callback.onSuccess(this@AdMobRewardedAd) as? MediationRewardedCallback
                }

                private fun reportPaidEvent(
                    ad: AdMobRewardedAd,
                    value: AdValue,
                ) {
                    // Revenue is normalized from micros for the ad's SDK; the log below keeps the
                    // raw micros, currency and precision.
                    ad.mediationCallback?.onPaidEvent(
                        normalizeRevenue(value.valueMicros, ad.sdk),
                        ad.configuration.adUnitId,
                        ad.sdk.name,
                        value.currencyCode,
                        PrecisionTypeMapper.toPrecisionType(value),
                    )
                    AdLogger.logEvent(
                        reqId = ad.configuration.reqId,
                        eventType = EventType.AD_ECPM,
                        adType = ad.adType,
                        placementId = ad.configuration.placement.id,
                        adUnitId = ad.configuration.adUnitId,
                        sdk = ad.sdk,
                        configuration = ad.configuration,
                        extraParams =
                            buildMap {
                                put("valueMicros", "${value.valueMicros}")
                                put("currencyCode", value.currencyCode)
                                put("precision", "${value.precisionType}")
                            },
                    )
                }
            },
        )
    }

    override fun showAd(context: Context) {
        // Shows only when an ad is loaded and the context is an Activity; every other case falls
        // through to a 202 failure.
        rewardedAd?.let { ad ->
            if (context is Activity) {
                ad.show(context) {
                    // Only the reward amount is carried into Reward.
                    mediationCallback?.onUserEarnedReward(Reward(it.amount))
                }
                // Returns early so that a started show never also reports the 202 failure below.
                return
            }
        }
        AdFailureNotifier.notifyLoadFailure(
            202,
            "Failed to show ad",
            callback,
        )
    }

    // FullScreenContentCallback methods
    override fun onAdShowedFullScreenContent() {
        mediationCallback?.onVideoStart()
    }

    /**
     * Both fire on every dismissal, dismissal first, whether or not a reward was earned.
     */
    override fun onAdDismissedFullScreenContent() {
        mediationCallback?.onAdDismissed()
        mediationCallback?.onVideoComplete()
    }

    override fun onAdClicked() {
        mediationCallback?.onAdClicked()
        super.onAdClicked()
    }

    override fun onAdImpression() {
        mediationCallback?.onAdImpression()
        super.onAdImpression()
    }

    /**
     * Uses the same fixed 202 code as showAd; adError's details are not forwarded.
     */
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        AdFailureNotifier.notifyLoadFailure(
            202,
            "Failed to show ad",
            callback,
        )
        super.onAdFailedToShowFullScreenContent(adError)
    }

    /**
     * Drops the loaded ad, so a later showAd reports a 202 failure.
     */
    override fun destroy() {
        // Clean up the ad
        rewardedAd = null
    }
}
