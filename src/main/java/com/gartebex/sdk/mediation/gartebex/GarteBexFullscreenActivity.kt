package com.gartebex.sdk.mediation.gartebex

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout

/**
 * The screen of a direct interstitial or rewarded ad: it shows the ad's view with a close button
 * and reports presented and dismissed to the ad.
 */
class GarteBexFullscreenActivity : Activity() {
    private var fullscreenAd: AdFullscreenAd? = null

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
        val close = Button(this).apply {
            text = "Close"
            setOnClickListener { finish() }
        }
        setContentView(FrameLayout(this).apply {
            addView(adView)
            addView(close, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP or Gravity.END))
        })
        ad.onAdPresented()
    }

    override fun onDestroy() {
        fullscreenAd?.onAdDismissed()
        fullscreenAd = null
        super.onDestroy()
    }

    companion object {
        const val EXTRA_INSTANCE_ID = "gartebex_fullscreen_ad"
    }
}
