/*
 * Adapts an Amazon DTB banner view to the mediation unified-ad interface, offering only a banner
 * and never a native ad. UnifiedBidCallback fills ecpm, adView, frameLayout and bannerAd after a
 * bid. onAdLoaded then passes this object to the load callback and stores the callback it returns.
 * The inner UnifiedBannerAd reads and writes that same field, so a callback set through either
 * object is seen by both.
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
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.MediationNativeCustomFormatAd
import com.gartebex.sdk.mediation.MediationUnifiedAd
import com.gartebex.sdk.mediation.SDK

class AmazonDirectUnifiedAd(
    val configuration: MediationAdConfiguration,
    val callback: MediationAdLoadCallback<MediationUnifiedAd, MediationCallback>
) : MediationUnifiedAd, DTBAdBannerListener {
    override val nativeAd: MediationNativeAd?
        get() = null
    override val nativeCustomFormatAd: MediationNativeCustomFormatAd?
        get() = null
    /**
     * Assigned by UnifiedBidCallback; while it is still null, destroy does nothing.
     */
    var adView: DTBAdView? = null
    /**
     * Container for adView, sized in pixels, which becomes the banner's view.
     */
    var frameLayout: FrameLayout? = null
    /**
     * Bid price set by UnifiedBidCallback; the inner banner reports configuration.eCPM instead of
     * this value.
     */
    var ecpm: Double? = null
    override var bannerAd: MediationBannerAd? = null
    override var mediationCallback: MediationCallback? = null

    override val adType: AdType
        get() = AdType.UNIFIED
    override val sdk: SDK
        get() = SDK.AMAZON_DIRECT
    override val ttl: Long
        get() = configuration.ttl
    override val eCPM: Double?
        get() = ecpm

    /**
     * Destroys only the DTB view; UnifiedBannerAd.destroy separately empties the frame.
     */
    override fun destroy() {
        adView?.destroy()
    }

    /**
     * The creative rendered, so the load succeeds.
     */
    override fun onAdLoaded(view: View) {
        mediationCallback = callback.onSuccess(this)
    }
    /**
     * A render failure fails the load in place of success.
     */
    override fun onAdFailed(view: View) {
        AdFailureNotifier.notifyLoadFailure(306, "Ad Failed to render", callback)
    }

    override fun onAdClicked(view: View) {
        mediationCallback?.onAdClicked()
    }

    override fun onAdLeftApplication(view: View) {}
    override fun onAdOpen(view: View) {}
    override fun onAdClosed(view: View) {}
    /**
     * Only the impression is forwarded; this class sends no paid event.
     */
    override fun onImpressionFired(view: View) {
        mediationCallback?.onAdImpression()
    }

    /**
     * Banner face of the unified ad, wrapping the frame that holds adView.
     */
    inner class UnifiedBannerAd(
        configuration: MediationAdConfiguration,
        override val view: FrameLayout?
    ) : MediationBannerAd {
        override val adType: AdType
            get() = AdType.UNIFIED
        override val sdk: SDK
            get() = SDK.AMAZON_DIRECT
        /**
         * ttl and eCPM are copied from configuration once, at construction, not read from the
         * enclosing ad.
         */
        override val ttl: Long = configuration.ttl
        override val eCPM: Double? = configuration.eCPM

        override fun destroy() {
            // Removes adView from the frame without destroying it; the enclosing ad's destroy does
            // that.
            view?.removeAllViews()
        }

        // Shares the callback with the enclosing unified ad
        override var mediationCallback: MediationCallback?
            get() = this@AmazonDirectUnifiedAd.mediationCallback
            set(value) {
                this@AmazonDirectUnifiedAd.mediationCallback = value
            }
    }
}
