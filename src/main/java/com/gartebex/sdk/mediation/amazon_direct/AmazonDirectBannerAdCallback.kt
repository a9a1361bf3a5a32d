/*
 * Handles the Amazon bid result for a banner. On success it stores the eCPM and builds a DTBAdView
 * that reports render events to the banner. It wraps that view in a centered FrameLayout sized
 * from the requested dp size and starts the render. On failure it reports code 306 to the load
 * callback.
 */
package com.gartebex.sdk.mediation.amazon_direct

import android.util.TypedValue
import android.view.Gravity
import android.widget.FrameLayout

import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdView
import com.amazon.device.ads.SDKUtilities
import com.gartebex.sdk.mediation.MediationAdSize
import com.gartebex.sdk.mediation.amazon.calculateEcpm

class AmazonDirectBannerAdCallback(
    private val bannerAd: AmazonDirectBannerAd,
    private val adSize: MediationAdSize,
) : DTBAdCallback {
    override fun onFailure(error: AdError) {
        // Code 306 is also used for render failures, so the code alone does not tell a failed bid
        // from a failed render.
        bannerAd.loadCallback.onFailure(com.gartebex.sdk.mediation.AdError(306, error.message))
    }

    override fun onSuccess(response: DTBAdResponse) {
        bannerAd.eCPM = bannerAd.configuration.calculateEcpm(response)
        bannerAd.adView = DTBAdView(bannerAd.configuration.context, bannerAd)
        val context = bannerAd.configuration.context

        // Converts dp to pixels using the screen density and truncates; for example, 320x50 at
        // density 2.0 gives 640x100.
        val widthInPixels = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            adSize.width.toFloat(),
            context.resources.displayMetrics
        ).toInt()
        val heightInPixels = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            adSize.height.toFloat(),
            context.resources.displayMetrics
        ).toInt()
        val layoutParams = FrameLayout.LayoutParams(
            widthInPixels,
            heightInPixels,
            Gravity.CENTER
        )
        bannerAd.adContainer = FrameLayout(context)
        bannerAd.adView?.layoutParams = layoutParams
        bannerAd.adContainer?.addView(bannerAd.adView)

        // Rendering starts from the bid info in this response; the banner reports its load once
        // the creative has rendered.
        bannerAd.adView?.fetchAd(SDKUtilities.getBidInfo(response))
    }
}
