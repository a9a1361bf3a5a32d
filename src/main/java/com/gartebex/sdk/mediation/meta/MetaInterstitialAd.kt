/*
 * Adapts an Audience Network InterstitialAd to the mediation interstitial interface. MetaAdapter
 * assigns interstitialAd and starts the load with this object as listener. A successful load
 * passes this object to the load callback, and the returned interstitial callback receives open,
 * close, click and impression events. A failed show is reported through the load callback.
 */
package com.gartebex.sdk.mediation.meta

import android.content.Context
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.gartebex.internal.obfuscated.AdFailureNotifier
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationInterstitialAd
import com.gartebex.sdk.mediation.MediationInterstitialCallback
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.MediationCallback

internal class MetaInterstitialAd(
    private val mediationAdConfiguration: MediationAdConfiguration,
    private val mediationAdLoadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationCallback>,
) : InterstitialAdListener, MediationInterstitialAd {

    /**
     * This must be set before showAd or destroy runs. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var interstitialAd: InterstitialAd
    override var mediationCallback: MediationInterstitialCallback? = null

    /**
     * A missing SDK error defaults to code 5.
     */
    override fun onError(ad: Ad?, error: AdError?) {
        mediationAdLoadCallback.onFailure(
            com.gartebex.sdk.mediation.AdError(
                error?.errorCode ?: 5,
                error?.errorMessage
            )
        )
    }

    override fun onAdLoaded(ad: Ad?) {
        // If the returned callback is not a MediationInterstitialCallback, the field stays null
        // and later events are dropped.
        mediationCallback = mediationAdLoadCallback.onSuccess(this) as? MediationInterstitialCallback
    }

    override fun onAdClicked(ad: Ad?) {
        mediationCallback?.onAdClicked()
    }

    override fun onLoggingImpression(ad: Ad?) {
        mediationCallback?.onAdImpression()
    }

    override fun onInterstitialDisplayed(ad: Ad?) {
        mediationCallback?.onAdOpened()
    }

    override fun onInterstitialDismissed(ad: Ad?) {
        mediationCallback?.onAdClosed()
    }

    override fun showAd(context: Context) {
        // show returns false when the ad cannot be displayed. That outcome goes to the load
        // callback with code 2.
        if (!interstitialAd.show()) {
            AdFailureNotifier.notifyLoadFailure(
                2, "Failed to show interstitial ad", mediationAdLoadCallback
            )
        }
    }

    override fun destroy() {
        interstitialAd.destroy()
    }
    override val adType: AdType
        get() = AdType.INTERSTITIAL
    override val sdk: SDK
        get() = SDK.META
    override val ttl: Long
        get() = mediationAdConfiguration.ttl
}
