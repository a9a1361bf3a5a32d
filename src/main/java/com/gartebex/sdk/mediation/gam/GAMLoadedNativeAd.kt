/*
 * Loads a Google Ad Manager native ad from a given ad response string and wraps it as a
 * GAMNativeAd for the mediation layer. load builds an AdLoader whose native-ad handler creates a
 * view, a GAMCarouselNativeMapper and the wrapped ad, then reports through onSuccess; a load error
 * reports through onFailure. Two Ref.ObjectRef holders are shared by the loader's listener and the
 * paid-event handler: one for the wrapped ad and one for the mediation callback that the mapper
 * hands over later through storeCallback. Each paid event updates the ad's eCPM, forwards the
 * revenue and logs it.
 */
package com.gartebex.sdk.mediation.gam

import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.gartebex.internal.obfuscated.PrecisionTypeMapper
import com.gartebex.sdk.mediation.AdLogger
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.EventType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue
import kotlin.jvm.internal.Ref

internal object GAMLoadedNativeAd {
    fun load(
        configuration: MediationAdConfiguration,
        adResponse: String,
        onSuccess: (GAMNativeAd) -> Unit,
        onFailure: () -> Unit,
    ) {
        // A mutable holder lets lambdas built before the ad exists read it once onNativeAdLoaded
        // fills it in; it starts null.
        val nativeAdRef = Ref.ObjectRef<GAMNativeAd?>()
        // Stays null until the mapper calls onCallbackSet, so clicks, impressions and paid events
        // that arrive earlier reach no callback.
        val mediaCallbackRef = Ref.ObjectRef<MediationCallback?>()

        val adLoader = AdLoader.Builder(configuration.context, configuration.adUnitId)
            .forNativeAd { nativeAd ->
                onNativeAdLoaded(
                    configuration,
                    nativeAdRef,
                    onSuccess,
                    onFailure,
                    mediaCallbackRef,
                    nativeAd
                )
            }
            .withAdListener(object : AdListener() {
                // Only logs the message and calls onFailure; no callback is involved, since none
                // can be set before a load succeeds.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Log.d(
                        "GAMCarouselNativeAd",
                        "Failed to load carousel slot: " + error.message
                    )
                    onFailure()
                }

                override fun onAdClicked() {
                    // The safe call drops the click when no callback has been stored yet; the same
                    // holds for impressions below.
                    mediaCallbackRef.element?.onAdClicked()
                }

                override fun onAdImpression() {
                    mediaCallbackRef.element?.onAdImpression()
                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setRequestCustomMuteThisAd(true)
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .build()
            )
            .build()

        // The request carries the given ad response string through setAdString rather than plain
        // targeting.
        val adRequest = AdManagerAdRequest.Builder().setAdString(adResponse).build()
        adLoader.loadAd(adRequest)
    }

    // Keeps the callback handed over by the mapper so the ad listener can forward clicks and impressions.
    private fun storeCallback(
        mediaCallbackRef: Ref.ObjectRef<MediationCallback?>,
        callback: MediationCallback?,
    ) {
        mediaCallbackRef.element = callback
    }

    private fun onNativeAdLoaded(
        configuration: MediationAdConfiguration,
        nativeAdRef: Ref.ObjectRef<GAMNativeAd?>,
        onSuccess: (GAMNativeAd) -> Unit,
        onFailure: () -> Unit,
        mediaCallbackRef: Ref.ObjectRef<MediationCallback?>,
        nativeAd: NativeAd,
    ) {

        // The MediaView is attached to the NativeAdView before the mapper receives the view.
        val adView = NativeAdView(configuration.context).apply {
            mediaView = MediaView(configuration.context)
        }

        val nativeMapper = GAMCarouselNativeMapper(
            nativeAd = nativeAd,
            adView = adView,
            onCallbackSet = { callback -> storeCallback(mediaCallbackRef, callback) }
        ).apply {
            // Must be set before the GAMNativeAd is built on the next step, because GAMNativeAd
            // copies starRating into its eCPM at construction.
            starRating = configuration.eCPM
        }

        // The ad is stored before the paid listener is registered, so handlePaidEvent can always
        // find it.
        nativeAdRef.element = GAMNativeAd(nativeMapper, configuration.ttl)

        nativeAd.setOnPaidEventListener { adValue ->
            handlePaidEvent(nativeAdRef, mediaCallbackRef, configuration, adValue)
        }

        val loadedAd = nativeAdRef.element
        if (loadedAd != null) {
            onSuccess(loadedAd)
        } else {
            onFailure()
        }
    }

    private fun handlePaidEvent(
        nativeAdRef: Ref.ObjectRef<GAMNativeAd?>,
        mediaCallbackRef: Ref.ObjectRef<MediationCallback?>,
        configuration: MediationAdConfiguration,
        adValue: AdValue,
    ) {
        // Replaces the configured eCPM with the paid value in micros, normalized for GAM.
        nativeAdRef.element?.eCPM =
            adValue.valueMicros.normalizeRevenue(SDK.GAM)

        mediaCallbackRef.element?.let { callback ->
            val currencyCode = adValue.currencyCode
            // Passes the eCPM just written above, or 0.0 if the ad holder is empty.
            callback.onPaidEvent(
                nativeAdRef.element?.eCPM ?: 0.0,
                configuration.adUnitId,
                "GAM",
                currencyCode,
                PrecisionTypeMapper.toPrecisionType(adValue)
            )
        }

        // Logging runs whether or not a callback is set.
        AdLogger.logEvent(
            configuration.reqId,
            EventType.AD_ECPM,
            AdType.NATIVE,
            configuration.placement.id,
            configuration.adUnitId,
            SDK.GAM,
            configuration,
            buildMap {
                // These are raw, unnormalized values turned into strings, unlike the eCPM sent to
                // the callback.
                put("valueMicros", adValue.valueMicros.toString())
                put("currencyCode", adValue.currencyCode)
                put("precision", adValue.precisionType.toString())
            }
        )
    }
}
