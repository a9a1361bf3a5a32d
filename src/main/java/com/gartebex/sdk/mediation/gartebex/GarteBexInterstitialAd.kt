/*
 * Interstitial form of the shared full-screen ad. loadAd hands this object to the host's load
 * callback and keeps the callback it returns. The screen's presentation is reported as opened, and
 * dismissal as closed after the base has removed the registry entry.
 */
package com.gartebex.sdk.mediation.gartebex

import android.content.Context
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationInterstitialAd
import com.gartebex.sdk.mediation.MediationInterstitialCallback

/**
 * A direct interstitial: shown in the full-screen screen, it reports opened, impression, clicks and
 * closed.
 */
internal class GarteBexInterstitialAd(
    configuration: MediationAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationInterstitialAd, MediationCallback>,
) : GarteBexFullscreenAd(configuration, AdType.INTERSTITIAL), MediationInterstitialAd {
    override var mediationCallback: MediationInterstitialCallback? = null
    override val eventCallback: MediationCallback? get() = mediationCallback

    /**
     * If onSuccess returns a callback of another type, the cast gives null and every later event
     * is silently dropped.
     */
    fun loadAd() = load(
        onLoaded = { mediationCallback = callback.onSuccess(this) as? MediationInterstitialCallback },
        onFailure = { callback.onFailure(it) },
    )

    override fun showAd(context: Context) = show(context)

    override fun onAdPresented() {
        mediationCallback?.onAdOpened()
    }

    override fun onAdDismissed() {
        super.onAdDismissed()
        mediationCallback?.onAdClosed()
    }
}
