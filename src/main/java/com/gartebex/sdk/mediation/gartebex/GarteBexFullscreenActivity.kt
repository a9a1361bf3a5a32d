package com.gartebex.sdk.mediation.gartebex

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout

/**
 * The screen of a direct interstitial or rewarded ad: it shows the ad's view with a close button
 * (after the ad's close delay, and at the latest when its video completes), closes itself when an
 * end card's auto-close time passes, and reports presented and dismissed to the ad.
 */
class GarteBexFullscreenActivity : Activity(), FullscreenAdActivityCallbacks {
    private var fullscreenAd: AdFullscreenAd? = null
    private lateinit var close: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val ad = intent.getStringExtra(EXTRA_INSTANCE_ID)?.let { AdFullscreenAdRegistry.ads[it] }
        val adView = ad?.createAdView(this)
        if (ad == null || adView == null) {
            finish()
            return
        }
        fullscreenAd = ad
        requestedOrientation = when (ad.orientationPreference()) {
            AdOrientationPreference.PORTRAIT -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            AdOrientationPreference.LANDSCAPE -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            AdOrientationPreference.ANY -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        close = Button(this).apply {
            text = "Close"
            setOnClickListener { finish() }
        }
        ad.resolvedUiConfig().closeAfterSeconds?.takeIf { it > 0 }?.let { seconds ->
            close.visibility = View.INVISIBLE
            close.postDelayed({ close.visibility = View.VISIBLE }, seconds * 1000L)
        }
        setContentView(FrameLayout(this).apply {
            addView(adView)
            addView(close, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        })
        ad.attachActivityCallbacks(this)
        ad.onAdPresented()
    }

    override fun onVideoStarted() {}

    override fun onVideoCompleted() {
        close.visibility = View.VISIBLE
    }

    override fun onEndCardDisplayed(autoCloseSeconds: Int) {
        if (autoCloseSeconds > 0) close.postDelayed({ finish() }, autoCloseSeconds * 1000L)
    }

    override fun onDestroy() {
        fullscreenAd?.detachActivityCallbacks(this)
        fullscreenAd?.onAdDismissed()
        fullscreenAd = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_INSTANCE_ID = "gartebex_fullscreen_ad"
    }
}
