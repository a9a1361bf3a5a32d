/*
 * Wraps an Audience Network AdView as a mediation banner. loadAd sizes the view from the request,
 * places it in a FrameLayout and starts the load with this object as listener. The SDK then calls
 * onError or onAdLoaded. Success is passed to the load callback, and the callback it returns
 * receives the later click and impression events. The container, not the AdView, is what the
 * mediation layer displays.
 */
package com.gartebex.sdk.mediation.meta

import android.view.View
import android.widget.FrameLayout
import com.facebook.ads.Ad
import com.facebook.ads.AdListener
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.SDK

internal class MetaBannerAd(
    private val configuration: MediationAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationBannerAd, MediationCallback>,
) : AdListener, MediationBannerAd {

    var adView: AdView? = null
    var container: FrameLayout? = null
    override var mediationCallback: MediationCallback? = null

    fun loadAd() {
        // If AdView construction throws, the failure goes out with code 1 and the method returns
        // before any container exists.
        try {
            // Use the tallest requested size, falling back to 320x50
            val bannerSize = configuration.adSize?.maxByOrNull { it.height }
            adView = AdView(
                configuration.context,
                configuration.adUnitId,
                AdSize(
                    bannerSize?.width ?: 320,
                    bannerSize?.height ?: 50
                )
            )
        } catch (e: Exception) {
            callback.onFailure(AdError(1, "Failed to create banner ad: ${e.message}"))
            return
        }
        // The AdView fills the container's width and takes its own height.
        container = FrameLayout(configuration.context).also {
            adView?.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT
            )
            it.addView(adView)
        }
        adView?.loadAd(adView!!.buildLoadAdConfig().withAdListener(this).build())
    }

    /**
     * A missing SDK error is reported with code 101 and a null message.
     */
    override fun onError(ad: Ad?, error: com.facebook.ads.AdError?) {
        callback.onFailure(
            AdError(
                error?.errorCode ?: 101, error?.errorMessage
            )
        )
    }

    override fun onAdLoaded(ad: Ad?) {
        // Success is reported only when the container exists. The callback returned here is kept
        // so that clicks and impressions can be forwarded.
        container?.let { mediationCallback = callback.onSuccess(this) }
    }

    override fun onAdClicked(ad: Ad?) {
        mediationCallback?.onAdClicked()
    }

    override fun onLoggingImpression(ad: Ad?) {
        mediationCallback?.onAdImpression()
    }

    override val view: View?
        get() = container
    override val adType: AdType
        get() = AdType.BANNER
    override val sdk: SDK
        get() = SDK.META
    override val ttl: Long
        get() = configuration.ttl

    /**
     * Only the AdView is destroyed. The container keeps its reference to the AdView.
     */
    override fun destroy() {
        adView?.destroy()
    }
}
