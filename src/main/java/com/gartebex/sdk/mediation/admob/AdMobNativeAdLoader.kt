/*
 * Loads one native ad through the Google Mobile Ads AdLoader and adapts it to the mediation layer.
 * loadNativeAd stores the load callback, builds a loader with a native-ad handler and this object
 * as its AdListener, then sends the request. When an ad arrives, the handler wraps it in an
 * AdMobMapper and an AdMobNativeAd and hooks paid-event reporting. It then keeps the
 * MediationCallback returned by onSuccess, which the AdListener overrides use for clicks and
 * impressions. Later, the mapper's trackViews wraps the host layout's first child in the
 * NativeAdView and binds the ad to it.
 */
package com.gartebex.sdk.mediation.admob

import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import androidx.core.view.children
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.gartebex.internal.obfuscated.PrecisionTypeMapper
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdLogger
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.EventType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.MediationNativeAdMapper
import com.gartebex.sdk.mediation.MediationNativeRewardAd
import com.gartebex.sdk.mediation.NativeAdLoader
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue
import com.gartebex.sdk.mediation.gam.buildAdRequest
import com.gartebex.sdk.mediation.gam.parseSizeKeyword

@Keep
class AdMobNativeAdLoader : NativeAdLoader, AdListener() {

    /**
     * Set only when a native ad arrives, and replaced on each later arrival.
     */
    internal var ad: AdMobNativeAd? = null
    /**
     * Comes from the load callback's onSuccess, or from AdMobMapper.setMediationCallback; while it
     * is null, paid, click and impression events are dropped by the safe calls.
     */
    private var mediationCallback: MediationCallback? = null
    /**
     * Kept because load failures arrive later through onAdFailedToLoad on this listener, not
     * through loadNativeAd.
     */
    private var callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>? = null
    var eCPM: Double? = null

    override fun loadNativeAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>,
    ) {
        // Stored before the request is built so that a failure reported through the AdListener
        // reaches the caller of the latest load.
        this.callback = callback
        val builder =
            AdLoader
                .Builder(
                    configuration.context,
                    configuration.adUnitId,
                ).forNativeAd { nativeAd ->
                    val adView =
                        NativeAdView(configuration.context).apply {
                            // The mapper's init reads adView.mediaView, so the MediaView must
                            // exist before the mapper is built.
                            mediaView = MediaView(configuration.context)
                        }
                    val nativeAdMapper = AdMobMapper(nativeAd, adView)

                    nativeAdMapper.starRating = configuration.eCPM

                    ad = AdMobNativeAd(nativeAdMapper, configuration.ttl)

                    // Each paid event goes two ways: to the mediation callback with revenue
                    // normalized from micros for ADMOB, and to AdLogger as AD_ECPM with the raw
                    // micros, currency and precision.
                    nativeAd.setOnPaidEventListener { adValue ->
                        mediationCallback?.onPaidEvent(
                            normalizeRevenue(adValue.valueMicros, SDK.ADMOB),
                            configuration.adUnitId,
                            SDK.ADMOB.name,
                            adValue.currencyCode,
                            PrecisionTypeMapper.toPrecisionType(adValue),
                        )
                        AdLogger.logEvent(
                            reqId = configuration.reqId,
                            eventType = EventType.AD_ECPM,
                            adType = AdType.NATIVE,
                            placementId = configuration.placement.id,
                            adUnitId = configuration.adUnitId,
                            sdk = configuration.sdk_name,
                            configuration = configuration,
                            extraParams =
                                buildMap {
                                    put("valueMicros", "${adValue.valueMicros}")
                                    put("currencyCode", adValue.currencyCode)
                                    put("precision", "${adValue.precisionType}")
                                },
                        )
                    }
                    // ad was just assigned, so let runs; if no load callback is stored,
                    // mediationCallback becomes null.
                    mediationCallback = ad?.let { this@AdMobNativeAdLoader.callback?.onSuccess(it) }
                }.withAdListener(
                    this@AdMobNativeAdLoader,
                )

        // NativeAdOptions
        val adOptions =
            NativeAdOptions
                .Builder()
                .apply {
                    setRequestCustomMuteThisAd(true)
                    // Applied only when parseSizeKeyword yields a value for the configured aspect
                    // ratio; otherwise the SDK default ratio stays.
                    parseSizeKeyword(configuration.aspectRatio)?.let {
                        setMediaAspectRatio(it)
                    }
                    setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                }.build()

        builder.withNativeAdOptions(adOptions)

        val adLoader = builder.build()
        adLoader.loadAd(buildAdRequest(configuration, null))
    }

    /**
     * Forwards the LoadAdError's code and message unchanged to the stored load callback.
     */
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        callback?.onFailure(AdError(loadAdError.code, loadAdError.message))
    }

    /**
     * Reaches the mediation layer only once mediationCallback has been set.
     */
    override fun onAdClicked() {
        super.onAdClicked()
        mediationCallback?.onAdClicked()
    }

    override fun onAdImpression() {
        super.onAdImpression()
        mediationCallback?.onAdImpression()
    }

    override fun loadNativeRewardAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeRewardAd, MediationCallback>,
    ) {
    }

    /**
     * Declared inner so that setMediationCallback can write the enclosing loader's
     * mediationCallback.
     */
    inner class AdMobMapper(
        private val nativeAd: NativeAd,
        private val adView: NativeAdView,
    ) : MediationNativeAdMapper() {
        init {
            callToAction = nativeAd.headline
            logo = nativeAd.body
            headLine = nativeAd.advertiser
            body = nativeAd.callToAction
            // With no icon or no uri, this stays null.
            imageUrl = nativeAd.icon?.uri?.toString()
            mediaView = adView.mediaView
            price = nativeAd.starRating
            setOverrideClickHandling(true)
            aspectRatio = nativeAd.mediaContent?.aspectRatio
            // Guards the index: with an empty images list, landingUrl keeps its default value.
            if (nativeAd.images.isNotEmpty()) {
                landingUrl = nativeAd.images[0].uri.toString()
            }
        }

        /**
         * Moves the first child of the host layout into the NativeAdView, then puts the
         * NativeAdView into the host in its place. A host with no children, or one whose first
         * child is already the NativeAdView (tracked before), is left unchanged.
         */
        override fun trackViews(
            adView: View,
            clickableAssetViews: Map<String, View>?,
        ) {
            (adView as? ViewGroup)?.let { layout ->
                layout.children.firstOrNull()?.takeIf { it !== this@AdMobMapper.adView }?.let { viewToMove ->
                    layout.removeView(viewToMove)

                    // Each asset view is looked up by key; a missing key or a null map leaves that
                    // asset view null.
                    this@AdMobMapper.adView.apply {
                        headlineView = clickableAssetViews?.get("headline")
                        bodyView = clickableAssetViews?.get("body")
                        iconView = clickableAssetViews?.get("icon")
                        callToActionView = clickableAssetViews?.get("cta")
                        starRatingView = clickableAssetViews?.get("starRating")
                        removeView(viewToMove)
                        addView(viewToMove)
                        // Called after the asset views are assigned so that the ad is bound with
                        // them in place.
                        setNativeAd(this@AdMobMapper.nativeAd)
                        (parent as? ViewGroup)?.removeView(this@AdMobMapper.adView)
                    }
                    // The NativeAdView was detached from any earlier parent just above; addView
                    // would throw IllegalStateException for a view that still had a parent.
                    layout.addView(this@AdMobMapper.adView)
                }
            }
        }

        override fun prepare() {
            nativeAd.destroy()
        }

        /**
         * Writes the loader's field, so later clicks, impressions and paid events go to the new
         * callback.
         */
        override fun setMediationCallback(value: MediationCallback?) {
            mediationCallback = value
        }
    }
}
