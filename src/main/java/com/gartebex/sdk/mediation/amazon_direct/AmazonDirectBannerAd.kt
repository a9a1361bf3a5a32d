/*
 * Wraps an Amazon banner and connects it to the mediation callbacks. AmazonDirectBannerAdCallback
 * fills eCPM, adView and adContainer when a bid arrives and starts the render. The render events
 * then come back here through DTBAdBannerListener. A successful render stores the mediation
 * callback, and later click and impression events go to that callback.
 */
package com.gartebex.sdk.mediation.amazon_direct

import android.view.View
import android.widget.FrameLayout

import com.amazon.device.ads.DTBAdBannerListener
import com.amazon.device.ads.DTBAdView
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.PrecisionType
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue
import com.gartebex.sdk.mediation.util.logDebug

class AmazonDirectBannerAd(
    val configuration: MediationAdConfiguration,
    val loadCallback: MediationAdLoadCallback<MediationBannerAd, MediationCallback>,
) : DTBAdBannerListener, MediationBannerAd {

    /**
     * Null until a bid succeeds, since the container is created only in the bid callback.
     */
    override val view: View?
        get() = adContainer

    override var mediationCallback: MediationCallback? = null
    /**
     * Set from the bid response before rendering starts, so it is in place when the impression
     * fires.
     */
    override var eCPM: Double? = null

    override val adType: AdType
        get() = AdType.BANNER

    override val sdk: SDK
        get() = SDK.AMAZON_DIRECT

    override val ttl: Long
        get() = configuration.ttl

    var adView: DTBAdView? = null
    var adContainer: FrameLayout? = null

    override fun destroy() {
        // Only the Amazon view is destroyed; before any bid the view is null and this does
        // nothing.
        adView?.destroy()
    }

    override fun onAdLoaded(view: View?) {
        // The creative rendered: the load succeeds, and the returned mediation callback is stored
        // so later clicks and impressions reach it.
        mediationCallback = loadCallback.onSuccess(this)
    }

    override fun onAdFailed(view: View?) {
        // A render failure is reported as a load failure with code 306, in place of success.
        AdFailureNotifier.notifyLoadFailure(306, "Ad Failed to render", loadCallback)
    }

    override fun onAdClicked(view: View?) {
        // Clicks arriving before onAdLoaded has stored the callback are dropped.
        mediationCallback?.onAdClicked()
    }

    override fun onAdLeftApplication(view: View?) {

    }

    override fun onAdOpen(view: View?) {

    }

    override fun onAdClosed(view: View?) {

    }

    override fun onImpressionFired(view: View?) {
        mediationCallback?.onAdImpression()
        logDebug(eCPM.toString(), "amazon impression revenue")
        // Reports revenue for each impression in USD; a missing eCPM is sent as 0.0 before
        // normalization.
        mediationCallback?.onPaidEvent(
            (eCPM ?: 0.0).normalizeRevenue(SDK.AMAZON_DIRECT),
            configuration.adUnitId,
            SDK.AMAZON_DIRECT.name,
            "USD",
            PrecisionType.UNKNOWN
        )
    }
}
