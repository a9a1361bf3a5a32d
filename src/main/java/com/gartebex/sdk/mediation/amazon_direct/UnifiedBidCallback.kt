/*
 * Handles the bid result for an AmazonDirectUnifiedAd, failing the load with code 306 on error. On
 * success it stores the price and builds a DTBAdView whose listener is the unified ad. It centers
 * that view in a new FrameLayout at the requested size, fetches the creative and wraps the frame
 * as the unified ad's banner.
 */
package com.gartebex.sdk.mediation.amazon_direct

import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import com.amazon.device.ads.AdError
import com.amazon.device.ads.DTBAdCallback
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdView
import com.amazon.device.ads.SDKUtilities
import com.gartebex.sdk.mediation.MediationAdSize
import com.gartebex.sdk.mediation.amazon.calculateEcpm

class UnifiedBidCallback(private val unifiedAd: AmazonDirectUnifiedAd, val adSize: MediationAdSize) : DTBAdCallback {
    override fun onFailure(error: AdError) {
        unifiedAd.callback.onFailure(com.gartebex.sdk.mediation.AdError(306, error.message))
    }

    override fun onSuccess(dtbAdResponse: DTBAdResponse) {
        unifiedAd.ecpm = unifiedAd.configuration.calculateEcpm(dtbAdResponse)
        // With the unified ad as listener, its onAdLoaded or onAdFailed decides the load.
        unifiedAd.adView = DTBAdView(unifiedAd.configuration.context, unifiedAd)
        // On a screen of density 2.0, a 320x50 dp size becomes 640x100 px, and toInt drops any
        // fraction.
        val context = unifiedAd.configuration.context
        // Ad size is given in dp; convert to pixels for the layout
        val params: ViewGroup.LayoutParams = FrameLayout.LayoutParams(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                adSize.width.toFloat(),
                context.resources.displayMetrics
            ).toInt(),
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                adSize.height.toFloat(),
                context.resources.displayMetrics
            ).toInt(), Gravity.CENTER
        )
        unifiedAd.frameLayout = FrameLayout(context)
        // FrameLayout params are used so the CENTER gravity applies inside frameLayout.
        unifiedAd.adView?.layoutParams = params
        unifiedAd.frameLayout?.addView(unifiedAd.adView)
        unifiedAd.adView?.fetchAd(SDKUtilities.getBidInfo(dtbAdResponse))
        // Success is reported by the unified ad once the creative renders.
        unifiedAd.bannerAd = unifiedAd.UnifiedBannerAd(
            unifiedAd.configuration,
            unifiedAd.frameLayout
        )
    }
}
