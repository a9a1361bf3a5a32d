/*
 * Adapts an Amazon DTB interstitial to the mediation interstitial interface. The class is both the
 * mediation ad and the listener that the DTB interstitial reports to. InterstitialBidCallback
 * stores the bid price and creates interstitialAd after a bid. The listener's onAdLoaded then
 * hands this object to the load callback. The callback that call returns receives later clicks,
 * impressions and paid events, and showAd needs interstitialAd to have been assigned first.
 */
package com.gartebex.sdk.mediation.amazon_direct

import android.app.Activity
import android.content.Context
import android.view.View
import com.amazon.device.ads.DTBAdInterstitial
import com.amazon.device.ads.DTBAdInterstitialListener
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationInterstitialAd
import com.gartebex.sdk.mediation.MediationInterstitialCallback
import com.gartebex.sdk.mediation.PrecisionType
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue
import com.gartebex.sdk.mediation.util.logDebug
import com.gartebex.sdk.mediation.MediationCallback

class AmazonDirectInterstitialAd(
    val configuration: MediationAdConfiguration,
    val callback: MediationAdLoadCallback<MediationInterstitialAd, MediationCallback>
) : MediationInterstitialAd, DTBAdInterstitialListener {
    /**
     * Assigned only by InterstitialBidCallback.onSuccess; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var interstitialAd: DTBAdInterstitial
    /**
     * Bid price from calculateEcpm; stays null without a bid, and impression revenue then falls
     * back to 0.0.
     */
    var ecpm: Double? = null
    override var mediationCallback: MediationInterstitialCallback? = null

    override fun showAd(context: Context) {
        // A non-Activity context is reported through the load callback with code 101, and nothing
        // is shown.
        if (context is Activity)
            interstitialAd.show()
        else
            AdFailureNotifier.notifyLoadFailure(101, "Activity context is required", callback)
    }

    override val adType: AdType
        get() = AdType.INTERSTITIAL
    override val sdk: SDK
        get() = SDK.AMAZON_DIRECT
    override val ttl: Long
        get() = configuration.ttl
    override val eCPM: Double?
        get() = ecpm

    override fun destroy() {}
    override fun onAdLoaded(view: View) {
        // With the as? cast, a returned callback of another type leaves mediationCallback null, so
        // clicks and impressions are dropped.
        mediationCallback = callback.onSuccess(this) as? MediationInterstitialCallback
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
        // Revenue is the stored bid price normalized for this SDK and reported in USD with unknown
        // precision.
        mediationCallback?.onPaidEvent(
            (ecpm ?: 0.0).normalizeRevenue(SDK.AMAZON_DIRECT),
            configuration.adUnitId,
            SDK.AMAZON_DIRECT.name,
            "USD",
            PrecisionType.UNKNOWN
        )
    }

}
