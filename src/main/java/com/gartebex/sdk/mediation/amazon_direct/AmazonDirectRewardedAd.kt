/*
 * Adapts an Amazon DTB interstitial carrying video slots to the mediation rewarded interface.
 * loadAd builds one DTBVideo slot per configured size and sends a single bid request.
 * RewardedBidCallback receives the result, stores the price, creates interstitialAd with this
 * object as its listener and fetches the creative. onAdLoaded then completes the load, and later
 * events go to the rewarded callback that the load callback returns.
 */
package com.gartebex.sdk.mediation.amazon_direct

import android.app.Activity
import android.content.Context
import android.view.View
import com.amazon.device.ads.DTBAdInterstitial
import com.amazon.device.ads.DTBAdInterstitialListener
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.DTBAdRequest
import com.amazon.device.ads.DTBAdSize.DTBVideo
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationRewardedAd
import com.gartebex.sdk.mediation.MediationRewardedCallback
import com.gartebex.sdk.mediation.PrecisionType
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue
import com.gartebex.sdk.mediation.util.logDebug
import com.gartebex.sdk.mediation.MediationCallback

class AmazonDirectRewardedAd(
    val configuration: MediationAdConfiguration,
    val callback: MediationAdLoadCallback<MediationRewardedAd, MediationCallback>
) : MediationRewardedAd, DTBAdInterstitialListener {
    lateinit var interstitialAd: DTBAdInterstitial
    var ecpm: Double? = null
    override var mediationCallback: MediationRewardedCallback? = null

    fun loadAd() {
        // A null adSize skips the request and falls through to the code 304 failure below.
        configuration.adSize?.let {
            // Each size becomes a DTBVideo slot tagged with the ad unit id; for example, sizes
            // 320x480 and 480x320 give two slots in one request.
            it.map { size -> DTBVideo(size.width, size.height, configuration.adUnitId) }
                .toTypedArray().let { slot ->
                    val loader = DTBAdRequest(DTBAdNetworkInfo(DTBAdNetwork.OTHER)).apply {
                        setSizes(*slot)
                    }
                    loader.loadAd(RewardedBidCallback(this))
                    // This return leaves loadAd from inside the inline let lambdas, so the failure
                    // below is not reported once a request has been sent.
                    return
                }
        }
        AdFailureNotifier.notifyLoadFailure(304, "Slot id absent", callback)
    }

    override fun showAd(context: Context) {
        if (context is Activity)
            // interstitialAd exists only after RewardedBidCallback succeeds, so this call needs a
            // completed bid.
            interstitialAd.show()
        else
            AdFailureNotifier.notifyLoadFailure(101, "Activity context is required", callback)
    }

    override val adType: AdType
        get() = AdType.REWARDED
    override val sdk: SDK
        get() = SDK.AMAZON_DIRECT
    override val ttl: Long
        get() = configuration.ttl
    override val eCPM: Double?
        get() = ecpm

    override fun destroy() {}
    override fun onAdLoaded(view: View) {
        // With the as? cast, a callback that is not a MediationRewardedCallback leaves
        // mediationCallback null, and later events are dropped.
        mediationCallback = callback.onSuccess(this) as? MediationRewardedCallback
    }

    override fun onAdFailed(view: View) {
        AdFailureNotifier.notifyLoadFailure(306, "Ad Failed to render", callback)
    }

    override fun onAdClicked(view: View) {
        mediationCallback?.onAdClicked()
    }

    override fun onAdLeftApplication(view: View) {}
    override fun onAdOpen(view: View) {}
    override fun onAdClosed(view: View) {}

    override fun onImpressionFired(view: View) {
        mediationCallback?.onAdImpression()

        logDebug(ecpm.toString(), "amazon impression revenue")
        // The paid event carries the bid price, or 0.0 without one, normalized for this SDK, in
        // USD with unknown precision.
        mediationCallback?.onPaidEvent(
            (ecpm ?: 0.0).normalizeRevenue(SDK.AMAZON_DIRECT),
            configuration.adUnitId,
            SDK.AMAZON_DIRECT.name,
            "USD",
            PrecisionType.UNKNOWN
        )
    }
}
