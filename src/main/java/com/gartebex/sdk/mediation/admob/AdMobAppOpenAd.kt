/*
 * Wraps a single AdMob app open ad for the mediation layer and also acts as its own AdMob load
 * callback. loadAd starts a request, and onAdLoaded keeps the returned ad, attaches paid-event and
 * full-screen listeners, and hands this object to the load callback's onSuccess, whose result
 * becomes mediationCallback for all later events. showAd can show only after such a load, and each
 * dismissal clears the ad and starts a new load, so one object cycles between loaded and loading.
 * appOpenAd and mediationCallback are the state these steps share.
 */
package com.gartebex.sdk.mediation.admob

import android.app.Activity
import android.content.Context

import androidx.annotation.Keep

import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnPaidEventListener
import com.google.android.gms.ads.appopen.AppOpenAd
import com.gartebex.sdk.mediation.toPrecisionType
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
import com.gartebex.sdk.mediation.gam.buildAdRequest

@Keep
class AdMobAppOpenAd(
    private val configuration: MediationAdConfiguration,
    private val callback: MediationAdLoadCallback<MediationAppOpenAd, MediationCallback>,
) : AppOpenAd.AppOpenAdLoadCallback(), MediationAppOpenAd {
    private var appOpenAd: AppOpenAd? = null
    override var mediationCallback: MediationAppOpenCallback? = null
    override val adUnit: String?
        get() = configuration.adUnitId
    override val adType: AdType
        get() = AdType.APP_OPEN
    override val sdk: SDK
        get() = SDK.ADMOB
    /**
     * ttl and the starting eCPM are read from the configuration at construction, and eCPM stays
     * writable so the adapter's setAdeCPM can replace it later.
     */
    override val ttl: Long = configuration.ttl
    override var eCPM = configuration.eCPM

    override fun destroy() {}

    /**
     * Each call starts a fresh request whose result comes back to this object through onAdLoaded
     * or onAdFailedToLoad.
     */
    fun loadAd() {
        val adRequest = buildAdRequest(configuration, null)
        AppOpenAd.load(configuration.context, configuration.adUnitId, adRequest, this)
    }

    override fun showAd(context: Context) {
        if (context is Activity) {
            // Opened is reported as soon as a held ad is asked to show; with none held (a reload
            // still pending) nothing is shown or reported. The impression arrives later through
            // onAdShowedFullScreenContent.
            appOpenAd?.let {
                it.show(context)
                mediationCallback?.onAdOpened()
            }
        } else {
            // A non-Activity context reports failure code 101 to the event callback and leaves any
            // held ad in place for a later call.
            mediationCallback?.onFailure(
                AdError(
                    101,
                    "Activity context is required",
                ),
            )
        }
    }

    override fun onAdLoaded(ad: AppOpenAd) {
        super.onAdLoaded(ad)
        this.appOpenAd = ad
        // Each paid event first goes to the event callback with revenue normalized from micros for
        // AdMob, then is logged as AD_ECPM with the raw micros, currency and precision as strings;
        // with no event callback set, only the log is written.
        this.appOpenAd?.onPaidEventListener = OnPaidEventListener { adValue: AdValue ->
            mediationCallback?.onPaidEvent(
                normalizeRevenue(adValue.valueMicros, SDK.ADMOB),
                configuration.adUnitId,
                sdk.name,
                adValue.currencyCode,
                adValue.precisionType.toPrecisionType(),
            )
            AdLogger.logEvent(
                reqId = configuration.reqId,
                eventType = EventType.AD_ECPM,
                adType = adType,
                placementId = configuration.placement.id,
                adUnitId = configuration.adUnitId,
                sdk = sdk,
                configuration = configuration,
                extraParams =
                    mapOf(
                        "valueMicros" to adValue.valueMicros.toString(),
                        "currencyCode" to adValue.currencyCode,
                        "precision" to adValue.precisionType.toString(),
                    ),
            )
        }
        this.appOpenAd?.fullScreenContentCallback =
            object : FullScreenContentCallback() {
                override fun onAdClicked() {
                    mediationCallback?.onAdClicked()
                }

                override fun onAdDismissedFullScreenContent() {
                    // The shown ad is cleared so it can never be shown twice. The reload then
                    // calls onSuccess again, which keeps mediationCallback unless it gives a new one.
                    appOpenAd = null
                    mediationCallback?.onAdClosed()
                    loadAd()
                }

                override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
                    // Unlike dismissal, a failed show drops the ad without reloading, so later
                    // showAd calls do nothing until loadAd is called again.
                    appOpenAd = null
                    mediationCallback?.onFailure(AdError(adError.code, adError.message))
                }

                override fun onAdShowedFullScreenContent() {
                    mediationCallback?.onAdImpression()
                }
            }
        // If onSuccess returns something that is not a MediationAppOpenCallback, this is null and
        // all later events are dropped. A reload's success, which the answered load gives no new
        // callback for, keeps the current one.
        mediationCallback = callback.onSuccess(this) as? MediationAppOpenCallback ?: mediationCallback
    }

    /**
     * Load failures, including those of reloads after a dismissal, go to the original load
     * callback rather than mediationCallback; appOpenAd is not touched and no retry is made here.
     */
    override fun onAdFailedToLoad(adError: LoadAdError) {
        super.onAdFailedToLoad(adError)
        callback.onFailure(AdError(adError.code, adError.message))
    }
}
