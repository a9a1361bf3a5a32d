/*
 * Loads a Google Ad Manager app-open ad and exposes it through the mediation app-open contract. It
 * loads either directly or through a server-to-server step that first fetches an ad string. Both
 * paths end in AppOpenAd.load with this object as the load callback. onAdLoaded keeps the ad,
 * attaches revenue and full-screen listeners and hands the ad to the load callback, and showAd
 * then presents whatever ad is held. After each dismissal the held ad is cleared and loadAd runs
 * again, so the same load callback receives every reload's success or failure.
 */
package com.gartebex.sdk.mediation.gam

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.appopen.AppOpenAd
import com.gartebex.internal.obfuscated.PrecisionTypeMapper
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdLogger
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.EventType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationAppOpenAd
import com.gartebex.sdk.mediation.MediationAppOpenCallback
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue

@Keep
class GamAppOpenAd(
    private val configuration: MediationAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationAppOpenAd, MediationCallback>
) : AppOpenAd.AppOpenAdLoadCallback(), MediationAppOpenAd {
    override val adType: AdType
        get() = AdType.APP_OPEN
    override val sdk: SDK
        get() = SDK.GAM
    override val ttl: Long = configuration.ttl
    
    override var eCPM: Double? = configuration.eCPM
    
    /**
     * Filled from the loaded ad's own unit id, while paid events and logs report
     * configuration.adUnitId.
     */
    override var adUnit: String? = null

    override var mediationCallback: MediationAppOpenCallback? = null
    /**
     * Non-null only between a successful load and the ad's dismissal or failure to show. showAd
     * does nothing while it is null.
     */
    private var appOpenAd: AppOpenAd? = null

    fun loadAd() {
        // The flag is read on every call, including the reload after a dismissal.
        if (configuration.enableGamS2S) {
            loadAdS2S()
        } else {
            loadAdDirect()
        }
    }

    /**
     * Load App Open ad using Server-to-Server (S2S) method
     */
    private fun loadAdS2S() {
        val s2SHelper = GAMS2SHelper()
        // On success the ad string becomes an AdManagerAdRequest and continues on the direct path.
        // On error the load callback fails with the message prefixed by S2S:, and no direct load
        // is tried.
        s2SHelper.loadAd(
            configuration,
            AdFormat.APP_OPEN_AD,
            null,
            { adString ->
                val adRequest = AdManagerAdRequest.Builder()
                    .setAdString(adString)
                    .build()
                loadAdDirect(adRequest)
            },
            { errorCode, errorMessage ->
                callback.onFailure(AdError(errorCode, "S2S: $errorMessage"))
            }
        )
    }

    /**
     * Load App Open ad using direct method
     */
    private fun loadAdDirect(adRequest: AdRequest? = null) {
        val context = configuration.context
        val adUnitId = configuration.adUnitId
        
        // Build ad request if not provided
        val finalAdRequest = adRequest ?: buildAdRequest(configuration, null)
        
        AppOpenAd.load(
            context,
            adUnitId,
            finalAdRequest,
            this
        )
    }

    override fun showAd(context: Context) {
        if (context is Activity) {
            // Opened is reported right after a held ad is asked to show; with none held nothing is
            // reported. The showed-content callback below maps to an impression instead.
            appOpenAd?.let {
                it.show(context)
                mediationCallback?.onAdOpened()
            }
        } else {
            // Unlike the unified ad, this failure goes to mediationCallback, so nothing is
            // reported before a successful load.
            mediationCallback?.onFailure(AdError(101, "Activity context is required"))
        }
    }

    override fun destroy() {
        // nothing to do here
    }

    override fun onAdLoaded(ad: AppOpenAd) {
        super.onAdLoaded(ad)
        adUnit = ad.adUnitId
        appOpenAd = ad
        ad.onPaidEventListener = OnPaidEventListener {
            mediationCallback?.onPaidEvent(
                it.valueMicros.normalizeRevenue(SDK.GAM),
                configuration.adUnitId,
                "GAM",
                it.currencyCode,
                PrecisionTypeMapper.toPrecisionType(it),
            )
            AdLogger.logEvent(
                configuration.reqId, EventType.AD_ECPM, adType, configuration.placement.id,
                configuration.adUnitId, sdk, configuration, mapOf(
                    "valueMicros" to it.valueMicros.toString(),
                    "currencyCode" to it.currencyCode,
                    "precision" to it.precisionType.toString(),
                )
            )
        }
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {

            override fun onAdDismissedFullScreenContent() {
                // Clearing first keeps showAd from showing a dismissed ad while the next one
                // loads.
                appOpenAd = null
                mediationCallback?.onAdClosed()
                // Reloads with this same object as the load callback, which makes onAdLoaded run
                // again and call onSuccess again with this object.
                loadAd()
            }

            override fun onAdClicked() {
                mediationCallback?.onAdClicked()
            }

            override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
                // The ad is dropped but no reload starts, so showAd does nothing until loadAd is
                // called again.
                appOpenAd = null
                mediationCallback?.onFailure(AdError(adError.code, adError.message))
            }

            override fun onAdShowedFullScreenContent() {
                mediationCallback?.onAdImpression()
            }
        }
        // Called last, so the paid and full-screen listeners are already attached when the caller
        // gets this ad. A reload's success, which the answered load gives no new callback for,
        // keeps the current one.
        mediationCallback = callback.onSuccess(this) as? MediationAppOpenCallback ?: mediationCallback
    }

    override fun onAdFailedToLoad(error: LoadAdError) {
        super.onAdFailedToLoad(error)
        // Also receives failures of reloads started after a dismissal.
        callback.onFailure(AdError(error.code, error.message))
    }
}
