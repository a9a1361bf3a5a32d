/*
 * Represents an Amazon unified ad that mainly carries the ad configuration and load callback.
 * AmazonUnifiedAdLoaderCallback reads both to start a GAM unified load, with or without Amazon bid
 * keys. It reports the AMAZON SDK, the UNIFIED type and the configured TTL, and exposes no banner,
 * native or custom-format ad.
 */
package com.gartebex.sdk.mediation.amazon

import android.view.View

import com.amazon.device.ads.DTBAdBannerListener
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.MediationNativeCustomFormatAd
import com.gartebex.sdk.mediation.MediationUnifiedAd
import com.gartebex.sdk.mediation.SDK

class AmazonUnifiedAdLoader(
    val configuration: MediationAdConfiguration,
    val loadCallback: MediationAdLoadCallback<MediationUnifiedAd, MediationCallback>,
) : MediationUnifiedAd, DTBAdBannerListener {
    /**
     * Starts null, and this class never assigns it.
     */
    override var mediationCallback: MediationCallback? = null


    override val sdk: SDK = SDK.AMAZON
    override val adType: AdType = AdType.UNIFIED
    /**
     * Read once at construction, so later changes to the configuration's TTL are not seen here.
     */
    override val ttl: Long = configuration.ttl

    override val bannerAd: MediationBannerAd?
        get() = null

    override val nativeAd: MediationNativeAd?
        get() = null

    override val nativeCustomFormatAd: MediationNativeCustomFormatAd?
        get() = null

    override fun destroy() {

    }


    override fun onAdLoaded(adView: View?) {

    }

    override fun onAdFailed(adView: View?) {

    }

    override fun onAdClicked(adView: View?) {

    }

    override fun onAdLeftApplication(adView: View?) {

    }

    override fun onAdOpen(adView: View?) {

    }

    override fun onAdClosed(adView: View?) {

    }

    override fun onImpressionFired(adView: View?) {

    }
}
