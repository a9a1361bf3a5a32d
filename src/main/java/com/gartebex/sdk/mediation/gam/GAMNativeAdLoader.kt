/*
 * Loads Google Ad Manager native ads and custom-format native ads and adapts them to the mediation
 * layer's callbacks. loadNativeAd and loadNativeCustomFormatAd first store their load callback.
 * They then either fetch an ad string through GAMS2SHelper and wrap it in an AdManagerAdRequest,
 * or go straight to a request built by buildAdRequest. The class is itself the AdListener of every
 * AdLoader it builds, so load failures, clicks and impressions arrive in its overrides and go out
 * through the stored callbacks. The mediationCallback field is shared state: it is written from
 * each onSuccess return value, from GAMMapper.setMediationCallback and from custom ads, and each
 * later write replaces the earlier one.
 */
package com.gartebex.sdk.mediation.gam

import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import androidx.core.view.children
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.gartebex.sdk.mediation.toPrecisionType
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdLogger
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.EventType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.MediationNativeAdMapper
import com.gartebex.sdk.mediation.MediationNativeCustomFormatAd
import com.gartebex.sdk.mediation.MediationNativeRewardAd
import com.gartebex.sdk.mediation.NativeAdLoader
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue
import com.gartebex.sdk.mediation.util.logDebug

@Keep
@Suppress("DEPRECATION", "KotlinConstantConditions")
internal class GAMNativeAdLoader : AdListener(), NativeAdLoader {
    /**
     * Load callback for standard native ads, set by loadNativeAd and read both on success and in
     * onAdFailedToLoad.
     */
    private var callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>? = null
    /**
     * Receives paid events, clicks, impressions and custom asset clicks; with two ads from one
     * loader, only the ad whose callback was written last gets these events.
     */
    private var mediationCallback: MediationCallback? = null
    /**
     * Load callback for custom-format ads, set by loadNativeCustomFormatAd; it stays null on a
     * loader used only for standard ads, so failures then reach callback alone.
     */
    private var callbackNativeCustom: MediationAdLoadCallback<
        MediationNativeCustomFormatAd,
        MediationCallback
        >? = null
    /**
     * The last loaded standard ad, replaced by every forNativeAd result.
     */
    var ad: GAMNativeAd? = null
    /**
     * The last loaded custom-format ad; the custom click listener reads it at click time, not at
     * load time.
     */
    var customNativeAd: MediationNativeCustomFormatAd? = null
    var eCPM: Double? = null
    /**
     * Copies a loaded NativeAd's assets into the mediation mapper at construction, and later moves
     * the caller's rendered layout into the NativeAdView so GAM ties clicks and impressions to it.
     */
    internal inner class GAMMapper(
        val nativeAd: NativeAd,
        val adView: NativeAdView
    ) : MediationNativeAdMapper() {
        init {
            super.setHeadLine(nativeAd.headline)
            super.setBody(nativeAd.body)
            super.setAdvertiser(nativeAd.advertiser)
            super.setCallToAction(nativeAd.callToAction)
            super.setLogo(nativeAd.icon?.uri?.toString())
            super.setMediaView(adView.mediaView)
            super.setPrice(nativeAd.starRating)
            super.setOverrideClickHandling(true)
            val aspectRatio = nativeAd.mediaContent?.aspectRatio
            super.setAspectRatio(aspectRatio)
            // Only the first image's URI is used; with no images the image URL is left unset.
            val images = nativeAd.images
            if (images.isNotEmpty()) {
                super.setImageUrl(
                    nativeAd
                        .images[0].uri
                        .toString()
                )
            }
        }

        // Moves the rendered layout into the NativeAdView so GAM can track clicks and impressions.
        override fun trackViews(
            view: View,
            clickAssets: Map<String, View>?
        ) {
            // Returns silently when the view is not a ViewGroup or has no child, leaving nothing
            // tracked, or when its first child is already the NativeAdView (tracked before).
            val container = view as? ViewGroup ?: return
            // Only the first child is moved, and addView appends: a container holding L then M
            // ends up holding M then adView, with L inside adView.
            val child = container.children.firstOrNull()?.takeIf { it !== adView } ?: return
            container.removeView(child)
            // The keys headline, body, icon, cta and starRating map to GAM asset views; a missing
            // key or a null map sets that view to null.
            adView.headlineView = clickAssets?.get("headline")
            adView.bodyView = clickAssets?.get("body")
            adView.iconView = clickAssets?.get("icon")
            adView.callToActionView = clickAssets?.get("cta")
            adView.starRatingView = clickAssets?.get("starRating")
            adView.removeView(child)
            adView.addView(child)
            // Assigned after the asset views so that they are already in place when the ad is
            // attached to the view.
            adView.nativeAd = nativeAd
            // A View can have only one parent, and addView throws IllegalStateException otherwise,
            // so adView is detached from any earlier container first.
            val adParent = adView.parent as? ViewGroup
            adParent?.removeView(adView)
            container.addView(adView)
        }

        /**
         * Writes the loader's shared field, so the loader's AdListener overrides and its
         * paid-event listener report to this callback.
         */
        override fun setMediationCallback(callback: MediationCallback?) {
            mediationCallback = callback
        }

        override fun prepare() {
            nativeAd.destroy()
        }
    }

    override fun loadNativeRewardAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<
            MediationNativeRewardAd,
            MediationCallback
            >
    ) {
        // Native reward ads are not served through this loader.
    }

    /**
     * Fetches an ad string through GAMS2SHelper and, on success, continues on the direct path with
     * a request carrying that string. A helper failure goes to callback with the message prefixed:
     * code 3 and "timeout" give AdError(3, "S2S: timeout"). Later GAM failures arrive through
     * onAdFailedToLoad instead.
     */
    private fun loadNativeS2S(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>
    ) {
        val helper = GAMS2SHelper()
        helper.loadAd(
            configuration = configuration,
            adType = AdFormat.NATIVE,
            sizes = null,
            onSuccess = { adString ->
                val adRequest =
                    AdManagerAdRequest
                        .Builder()
                        .setAdString(adString)
                        .build()
                loadNativeDirect(configuration, adRequest)
            },
            onFailure = { code, msg ->
                callback.onFailure(AdError(code, "S2S: $msg"))
            }
        )
    }

    /**
     * Builds an AdLoader for the configured unit and wraps each returned NativeAd in a fresh
     * NativeAdView, GAMMapper and GAMNativeAd. It then loads either the given request or one from
     * buildAdRequest.
     */
    private fun loadNativeDirect(
        configuration: MediationAdConfiguration,
        adRequest: AdRequest? = null
    ) {
        val builder =
            AdLoader
                .Builder(configuration.context, configuration.adUnitId)
                .forNativeAd { nativeAd ->
                    val view = NativeAdView(configuration.context)
                    // GAMMapper reads adView.mediaView in its init, so the MediaView must be
                    // attached before the mapper is constructed.
                    view.mediaView = MediaView(configuration.context)
                    val mapper = GAMMapper(nativeAd, view)
                    mapper.starRating = configuration.eCPM
                    ad = GAMNativeAd(mapper, configuration.ttl)
                    // Each paid event is forwarded with revenue from normalizeRevenue, then logged
                    // as an AD_ECPM event carrying the raw micros, currency and precision as
                    // strings.
                    nativeAd.setOnPaidEventListener { adValue ->
                        mediationCallback?.onPaidEvent(
                            normalizeRevenue(
                                adValue.valueMicros,
                                SDK.GAM
                            ),
                            configuration.adUnitId,
                            "GAM",
                            adValue.currencyCode,
                            adValue.precisionType.toPrecisionType()
                        )
                        val params =
                            mapOf(
                                "valueMicros" to adValue.valueMicros.toString(),
                                "currencyCode" to adValue.currencyCode,
                                "precision" to adValue.precisionType.toString()
                            )
                        logDebug(params.toString(), "ad impression ecpm")
                        AdLogger.logEvent(
                            reqId = configuration.reqId,
                            eventType = EventType.AD_ECPM,
                            adType = AdType.NATIVE,
                            placementId = configuration.placement.id,
                            adUnitId = configuration.adUnitId,
                            sdk = configuration.sdk_name,
                            configuration =
                                configuration,
                            extraParams =
                                params
                        )
                    }
                    // ad was just assigned, so let runs whenever callback is set; the callback
                    // returned by onSuccess becomes the event receiver, and a null load callback
                    // leaves the field null.
                    mediationCallback = ad?.let { callback?.onSuccess(it) }
                }.apply {
                    // Registers this loader as the AdListener, so failures, clicks and impressions
                    // reach its overrides.
                    withAdListener(this@GAMNativeAdLoader)
                }
        val options =
            NativeAdOptions
                .Builder()
                .apply {
                    setRequestCustomMuteThisAd(true)
                    // The media aspect ratio is set only when parseSizeKeyword returns a value;
                    // otherwise the options builder's default applies.
                    parseSizeKeyword(configuration.aspectRatio)?.let {
                        setMediaAspectRatio(it)
                    }
                    // AdChoices icon in the top-right corner
                    setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                }.build()
        builder.withNativeAdOptions(options)
        val loader = builder.build()

        // A passed S2S request takes precedence; buildAdRequest is used only when none was given.
        val finalRequest = adRequest ?: buildAdRequest(configuration, null)
        loader.loadAd(finalRequest)
    }

    /**
     * Same S2S flow as loadNativeS2S, but it continues to loadNativeCustomDirect and reports
     * helper failures to the custom-format callback.
     */
    private fun loadNativeCustomS2S(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeCustomFormatAd, MediationCallback>
    ) {
        val helper = GAMS2SHelper()
        helper.loadAd(
            configuration = configuration,
            adType = AdFormat.NATIVE,
            sizes = null,
            onSuccess = { adString ->
                val adRequest =
                    AdManagerAdRequest
                        .Builder()
                        .setAdString(adString)
                        .build()
                loadNativeCustomDirect(configuration, adRequest)
            },
            onFailure = { code, msg ->
                callback.onFailure(AdError(code, "S2S: $msg"))
            }
        )
    }

    private fun loadNativeCustomDirect(
        configuration: MediationAdConfiguration,
        adRequest: AdRequest? = null
    ) {
        val builder = AdLoader.Builder(configuration.context, configuration.adUnitId)

        // With custom clicks enabled, the listener reads customNativeAd and mediationCallback when
        // the click happens and drops the click if either is null.
        val clickListener =
            if (configuration.customClickEnabled) {
                NativeCustomFormatAd.OnCustomClickListener { _, assetName ->
                    val ad = customNativeAd
                    val cb = mediationCallback
                    if (ad != null && cb != null) {
                        cb.onAssetClicked(ad, assetName)
                    }
                }
            } else {
                null
            }
        // One handler is registered per custom format ID; a null ID list registers none.
        configuration.nativeCustomFormatId?.forEach {
            builder.forCustomFormatAd(
                it,
                { nativeCustomAd ->
                    val customAd =
                        GAMNativeCustomFormatAd(nativeCustomAd, configuration.ttl) { newCallback ->
                            mediationCallback = newCallback
                        }
                    customNativeAd = customAd
                    // Overwrites the field with the value onSuccess returns; a null
                    // callbackNativeCustom sets it to null.
                    mediationCallback = callbackNativeCustom?.onSuccess(customAd)
                },
                clickListener
            )
        }
        builder.withAdListener(this)
        val adLoader = builder.build()

        val finalRequest = adRequest ?: buildAdRequest(configuration, null)
        adLoader.loadAd(finalRequest)
    }

    /**
     * Records callbackNativeCustom before loading, because the forCustomFormatAd handler and
     * onAdFailedToLoad read the field rather than the parameter.
     */
    fun loadNativeCustomFormatAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeCustomFormatAd, MediationCallback>
    ) {
        callbackNativeCustom = callback
        if (configuration.enableGamS2S) {
            loadNativeCustomS2S(configuration, callback)
        } else {
            loadNativeCustomDirect(configuration)
        }
    }

    /**
     * Records callback before loading, because the success handler and onAdFailedToLoad read the
     * field rather than the parameter.
     */
    override fun loadNativeAd(
        configuration: MediationAdConfiguration,
        callback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>
    ) {
        this.callback = callback
        if (configuration.enableGamS2S) {
            loadNativeS2S(configuration, callback)
        } else {
            loadNativeDirect(configuration)
        }
    }

    /**
     * Reports to every load callback that is set, so a loader that has run both kinds of load
     * reports one failure to both.
     */
    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
        super.onAdFailedToLoad(loadAdError)
        callback?.onFailure(AdError(loadAdError.code, loadAdError.message))
        callbackNativeCustom?.onFailure(AdError(loadAdError.code, loadAdError.message))
    }

    /**
     * Forwards to whichever callback was stored last and does nothing when none is stored;
     * onAdImpression below works the same way.
     */
    override fun onAdClicked() {
        super.onAdClicked()
        mediationCallback?.onAdClicked()
    }

    override fun onAdImpression() {
        super.onAdImpression()
        mediationCallback?.onAdImpression()
    }
}
