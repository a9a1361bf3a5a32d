/*
 * Sample host screen. onCreate sets an empty FrameLayout as content and initialises the SDK. Both
 * loads start only from the initialisation callback, so neither runs before initialisation
 * completes. A loaded banner's view is added to the slot, and a loaded interstitial is shown at
 * once. Every callback appends a line to log, which ExampleRun polls.
 */
package com.gartebex.example

import android.app.Activity
import android.os.Bundle
import android.util.Log
import android.widget.FrameLayout
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdEventsListener
import com.gartebex.sdk.mediation.AdRequestConfiguration
import com.gartebex.sdk.mediation.AdapterStatus
import com.gartebex.sdk.mediation.GarteBex
import com.gartebex.sdk.mediation.InitializationListener
import com.gartebex.sdk.mediation.InterstitialAdEventsListener
import com.gartebex.sdk.mediation.MediationAdListener
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationInterstitialAd
import com.gartebex.sdk.mediation.PrecisionType

/**
 * A host app's screen: it initialises the SDK, shows a banner in its layout and shows an
 * interstitial, logging every callback it gets to [log].
 */
class ExampleActivity : Activity() {
    /**
     * ExampleRun reads this list and waits for the "interstitial closed" line.
     */
    val log = mutableListOf<String>()
    private lateinit var bannerSlot: FrameLayout

    /**
     * Each line goes both into log and to logcat.
     */
    private fun record(line: String) {
        log += line
        Log.i("ExampleActivity", line)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bannerSlot = FrameLayout(this)
        setContentView(bannerSlot)
        GarteBex.initialize(this, object : InitializationListener {
            override fun onInitializationComplete(adapterStatus: List<AdapterStatus>) {
                record("initialized $adapterStatus")
                loadBanner()
                loadInterstitial()
            }
        })
    }

    /**
     * Loads placement "home_banner"; ad events arrive through the separate adEventsListener.
     */
    private fun loadBanner() = GarteBex.loadAd(
        AdRequestConfiguration("home_banner", this),
        object : MediationAdListener() {
            override fun onFailure(adError: AdError) = record("banner failed $adError")
            override fun onBannerAdLoaded(ad: MediationBannerAd) {
                record("banner loaded from ${ad.sdk}")
                // The banner's view is added only after the load succeeds, so the slot stays empty
                // if the load fails.
                bannerSlot.addView(ad.view)
            }
        },
        adEventsListener = object : AdEventsListener() {
            override fun onAdImpression() = record("banner impression")
            override fun onAdClicked() = record("banner click")
            override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) =
                record("banner revenue $revenue $currency")
        },
    )

    private fun loadInterstitial() = GarteBex.loadAd(
        AdRequestConfiguration("level_break", this),
        object : MediationAdListener() {
            override fun onFailure(adError: AdError) = record("interstitial failed $adError")
            override fun onInterstitialAdLoaded(ad: MediationInterstitialAd) {
                record("interstitial loaded from ${ad.sdk}")
                // Showing with this activity as the context means no new-task flag is added when
                // the full-screen screen starts.
                ad.showAd(this@ExampleActivity)
            }
        },
        interstitialAdEventsListener = object : InterstitialAdEventsListener() {
            override fun onAdOpened() = record("interstitial opened")
            override fun onAdImpression() = record("interstitial impression")
            override fun onAdClicked() = record("interstitial click")
            // This line ends the wait loop in ExampleRun.
            override fun onAdClosed() = record("interstitial closed")
        },
    )
}
