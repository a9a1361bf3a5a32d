/*
 * Serves one AdMob rewarded interstitial to the mediation core. loadAd starts the load. On
 * success, the object keeps the loaded ad, forwards paid events as normalized revenue and logs
 * them as AD_ECPM, then hands itself to the core's onSuccess. Whatever onSuccess returns becomes
 * the target of every later event. Load failures report code 201 and show failures report code
 * 202, both through the load callback's onFailure.
 */
package com.gartebex.sdk.mediation.admob

import android.app.Activity
import android.content.Context
import androidx.annotation.Keep
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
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
import com.gartebex.sdk.mediation.gam.buildAdRequest
import com.gartebex.sdk.mediation.normalizeRevenue

/**
 * Wraps an AdMob rewarded interstitial and acts as its own full-screen callback, so show,
 * impression, click, reward and close events reach mediationCallback. Call loadAd before showAd.
 */
@Keep
class AdMobRewardedInterstitialAd(
    private val configuration: MediationAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>,
) : FullScreenContentCallback(), MediationRewardedAd {
    override val adType: AdType = AdType.REWARDED_INTERSTITIAL
    override var mediationCallback: MediationRewardedCallback? = null
    override val sdk: SDK = SDK.ADMOB
    /**
     * ttl and eCPM are copied from configuration when the object is built, while adUnit reads
     * configuration on each access.
     */
    override val ttl: Long = configuration.ttl
    override val adUnit: String get() = configuration.adUnitId
    override var eCPM: Double? = configuration.eCPM

    /**
     * Null until onAdLoaded runs, and null again after a load failure or destroy; showAd reads
     * null as not loaded.
     */
    private var rewardedInterstitialAd: RewardedInterstitialAd? = null

    fun loadAd() {
        RewardedInterstitialAd.load(
            configuration.context,
            adUnit,
            buildAdRequest(configuration, null),
            object : RewardedInterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    rewardedInterstitialAd = null
                    // The code and message are fixed, so the LoadAdError's details are not passed
                    // to the core.
                    AdFailureNotifier.notifyLoadFailure(201, "Failed to load ad", callback)
                }

                override fun onAdLoaded(ad: RewardedInterstitialAd) {
                    rewardedInterstitialAd = ad
                    // AdMob reports micros. normalizeRevenue for SDK.ADMOB divides by 1000000, so
                    // 2500000 micros reaches onPaidEvent as 2.5, while the log keeps the raw
                    // micros string.
                    ad.onPaidEventListener = OnPaidEventListener { adValue: AdValue ->
                        mediationCallback?.onPaidEvent(
                            normalizeRevenue(adValue.valueMicros, sdk),
                            adUnit,
                            sdk.name,
                            adValue.currencyCode,
                            PrecisionTypeMapper.toPrecisionType(adValue),
                        )
                        AdLogger.logEvent(
                            reqId = configuration.reqId,
                            eventType = EventType.AD_ECPM,
                            adType = adType,
                            placementId = configuration.placement.id,
                            adUnitId = adUnit,
                            sdk = sdk,
                            configuration = configuration,
                            extraParams = mapOf(
                                "valueMicros" to adValue.valueMicros.toString(),
                                "currencyCode" to adValue.currencyCode,
                                "precision" to adValue.precisionType.toString(),
                            ),
                        )
                    }
                    // This is set before onSuccess, so show, click and close events are wired by
                    // the time the core holds the ad. If onSuccess returns something that is not a
                    // MediationRewardedCallback, the safe cast gives null and every forward below
                    // is skipped.
                    ad.fullScreenContentCallback = this@AdMobRewardedInterstitialAd
                    mediationCallback = callback.onSuccess(this@AdMobRewardedInterstitialAd) as? MediationRewardedCallback
                }
            },
        )
    }

    override fun showAd(context: Context) {
        val ad = rewardedInterstitialAd
        // An application or service context is not an Activity, so it fails here just like an
        // unloaded ad. The 202 then goes to the load callback even though the load itself
        // succeeded.
        val activity = context as? Activity
        if (ad == null || activity == null) {
            AdFailureNotifier.notifyLoadFailure(202, "Failed to show ad", callback)
            return
        }
        // Only the reward amount is passed on; the RewardItem's type is dropped.
        ad.show(activity) { rewardItem ->
            mediationCallback?.onUserEarnedReward(Reward(rewardItem.amount))
        }
    }

    override fun onAdShowedFullScreenContent() {
        mediationCallback?.onVideoStart()
    }

    override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
        AdFailureNotifier.notifyLoadFailure(202, "Failed to show ad", callback)
    }

    /**
     * The close is reported first, reaching onVideoClosed through onAdDismissed's default, and
     * completion second.
     */
    override fun onAdDismissedFullScreenContent() {
        mediationCallback?.onAdDismissed()
        mediationCallback?.onVideoComplete()
    }

    override fun onAdImpression() {
        mediationCallback?.onAdImpression()
    }

    override fun onAdClicked() {
        mediationCallback?.onAdClicked()
    }

    /**
     * This only drops the reference, so a showAd after it reports 202.
     */
    override fun destroy() {
        rewardedInterstitialAd = null
    }
}
