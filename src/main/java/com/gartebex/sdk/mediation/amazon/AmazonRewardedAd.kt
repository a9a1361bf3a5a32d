/*
 * Loads a rewarded ad in two stages: first an Amazon video bid, then a GAM rewarded interstitial
 * whose request carries the bid's custom parameters as targeting. If the bid fails, loading is
 * handed to GAMRewardedInterstitialAd with the same configuration and load callback. If the bid
 * succeeds and the partner is GAM, the loaded GAM ad is stored, its eCPM is taken from the bid,
 * success is reported, and the GAM full-screen and paid-event callbacks are forwarded to the
 * host's rewarded callback. showAd relies on interstitialAd, which is assigned only after that GAM
 * load succeeds.
 */
package com.gartebex.sdk.mediation.amazon

import android.app.Activity
import android.content.Context
import android.view.View
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdInterstitialListener
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.internal.obfuscated.PrecisionTypeMapper
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationRewardedAd
import com.gartebex.sdk.mediation.MediationRewardedCallback
import com.gartebex.sdk.mediation.Reward
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.gam.GAMRewardedInterstitialAd
import com.gartebex.sdk.mediation.normalizeRevenue
import com.gartebex.sdk.mediation.util.logDebug
import com.gartebex.sdk.mediation.MediationCallback

/**
 * Rewarded format built from an Amazon video bid whose parameters target a GAM rewarded
 * interstitial load. The GAM ad is what actually shows, and its reward reaches the host.
 */
class AmazonRewardedAd(
    val mediationAdConfiguration: MediationAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>
) : MediationRewardedAd, DTBAdInterstitialListener {

    /**
     * Holds whatever callback.onSuccess returns, cast to the rewarded type. If the cast fails it
     * stays null, and every forwarded event is then dropped through the safe calls.
     */
    override var mediationCallback: MediationRewardedCallback? = null
    /**
     * Assigned only inside the GAM onAdLoaded handler, so it is uninitialized until a successful
     * load.
     */
    private lateinit var interstitialAd: RewardedInterstitialAd
    /**
     * Null until the GAM load succeeds. Afterwards it holds the bid's eCPM, which is only written
     * to the debug log.
     */
    private var ecpm:Double? = null

    fun requestAd() {
        // Every configured size becomes a video slot. A null adSize skips the request and reports
        // failure 304.
        val adSlots: Array<DTBAdSize.DTBVideo>? =
            mediationAdConfiguration.adSize?.map { DTBAdSize.DTBVideo(it.width, it.height, it.id) }?.toTypedArray()
        if (adSlots != null) {
            val slot = DTBAdRequest(
                DTBAdNetworkInfo(DTBAdNetwork.OTHER)
            )
            slot.setSizes(*adSlots)

            slot.loadAd(object : DTBAdCallback {
                override fun onFailure(adError: com.amazon.device.ads.AdError) {
                    // On a failed bid, a plain GAM rewarded interstitial is loaded without any
                    // Amazon keys, and its outcome goes to the same load callback.
                    GAMRewardedInterstitialAd(mediationAdConfiguration, callback).loadAd()
                }

                override fun onSuccess(dtbAdResponse: DTBAdResponse) {
                    // GAM is the only supported partner. Any other value, including null, reports
                    // failure 305.
                    when (mediationAdConfiguration.mmPartner) {
                        "GAM" -> {

                            val gamRequestBuilder = AdManagerAdRequest.Builder()

                            // The bid's default video parameters are added to the request first,
                            // followed by the configuration's own targeting values.
                            for ((key, value) in dtbAdResponse.defaultVideoAdsRequestCustomParams) {
                                gamRequestBuilder.addCustomTargeting(key, value)
                            }

                            mediationAdConfiguration.customTargetingValues?.forEach { (key, value) ->
                                gamRequestBuilder.addCustomTargeting(key, value)
                            }
                            val adManagerAdRequest = gamRequestBuilder.build()
                            RewardedInterstitialAd.load(
                                mediationAdConfiguration.context,
                                mediationAdConfiguration.adUnitId,
                                adManagerAdRequest,
                                object : RewardedInterstitialAdLoadCallback() {
                                    override fun onAdFailedToLoad(adError: LoadAdError) {
                                        super.onAdFailedToLoad(adError)
                                        // The GAM error's code and message are passed through
                                        // unchanged.
                                        callback.onFailure(
                                            AdError(
                                                adError.code, adError.message
                                            )
                                        )
                                    }

                                    override fun onAdLoaded(ad: RewardedInterstitialAd) {
                                        super.onAdLoaded(ad)
                                        interstitialAd = ad
                                        // The eCPM comes from the Amazon bid's price point, not
                                        // from the GAM ad.
                                        ecpm = mediationAdConfiguration.calculateEcpm(dtbAdResponse)
                                        // The callbacks below read mediationCallback only when
                                        // they fire, so it is already set by the time any show
                                        // event happens.
                                        mediationCallback =
                                            callback.onSuccess(this@AmazonRewardedAd) as? MediationRewardedCallback
                                        interstitialAd.fullScreenContentCallback =
                                            object : FullScreenContentCallback() {
                                                override fun onAdImpression() {
                                                    super.onAdImpression()

                                                    mediationCallback?.onAdImpression()
                                                    logDebug("${ecpm}","amazon impression revenue")

                                                }

                                                override fun onAdShowedFullScreenContent() {
                                                    super.onAdShowedFullScreenContent()
                                                    // The appearance of the full-screen content is
                                                    // reported to the host as the start of the video.
                                                    mediationCallback?.onVideoStart()
                                                }

                                                override fun onAdDismissedFullScreenContent() {
                                                    super.onAdDismissedFullScreenContent()
                                                    mediationCallback?.onAdDismissed()
                                                }

                                                override fun onAdClicked() {
                                                    super.onAdClicked()
                                                    mediationCallback?.onAdClicked()
                                                }
                                            }
                                        // Paid events are reported against this ad's configuration
                                        // through reportPaidEvent.
                                        ad.setOnPaidEventListener { adValue ->
                                            reportPaidEvent(this@AmazonRewardedAd, adValue)
                                        }
                                    }
                                })
                        }


                        else -> {
                            AdFailureNotifier.notifyLoadFailure(
                                305,
                                "Bidder partner undefined or unsupported",
                                callback
                            )
                        }
                    }
                }
            })
        } else {
            AdFailureNotifier.notifyLoadFailure(
                304,
                "Slot id absent",
                callback
            )
        }
    }

    override fun showAd(context: Context) {
        // Showing needs an Activity. Otherwise failure 101 goes to the load callback and nothing
        // is shown.
        // The earned reward is forwarded with the video's completion.
        if (context is Activity) {
            interstitialAd.show(context) { rewardItem ->
                mediationCallback?.onUserEarnedReward(Reward(rewardItem.amount))
                mediationCallback?.onVideoComplete()
            }
        } else {
            AdFailureNotifier.notifyLoadFailure(
                101,
                "Activity context is required",
                callback
            )
        }
    }

    /**
     * The type is always reported as REWARDED, even though a GAM rewarded interstitial is what
     * shows.
     */
    override val adType: AdType
        get() = AdType.REWARDED

    override val sdk: SDK
        get() = SDK.AMAZON

    /**
     * The TTL is taken straight from the configuration.
     */
    override val ttl: Long
        get() = mediationAdConfiguration.ttl

    /**
     * Releases nothing; the loaded GAM ad is left as it is.
     */
    override fun destroy() {

    }

    /**
     * This and the listener methods that follow are no-ops, except onImpressionFired.
     */
    override fun onAdLoaded(view: View?) {

    }

    override fun onAdFailed(view: View?) {

    }

    override fun onAdClicked(view: View?) {

    }

    override fun onAdLeftApplication(view: View?) {

    }

    override fun onAdOpen(view: View?) {

    }

    override fun onAdClosed(view: View?) {

    }
    /**
     * Forwards the impression and logs the eCPM, the same way the GAM onAdImpression handler does.
     */
    override fun onImpressionFired(view: View?) {
        mediationCallback?.onAdImpression()
        logDebug("$ecpm","amazon impression revenue")
    }
}

/**
 * Converts a GAM paid event into the host's format: the micros value is normalized for the Amazon
 * SDK, the currency is passed through, and the precision is mapped from the AdValue. Nothing is
 * reported while mediationCallback is null.
 */
private fun reportPaidEvent(
    ad: AmazonRewardedAd,
    adValue: AdValue
) {
    ad.mediationCallback?.onPaidEvent(
        revenue = adValue.valueMicros.normalizeRevenue(SDK.AMAZON),
        adUnitId = ad.mediationAdConfiguration.adUnitId,
        network = SDK.AMAZON.name,
        currency = adValue.currencyCode,
        precisionType = PrecisionTypeMapper.toPrecisionType(adValue)
    )
}
