/*
 * Loads one Google Ad Manager request that can be filled by a native ad, an AdManagerAdView banner
 * or a custom-format native ad, and reports the first of these that arrives through the load
 * callback. loadUnifiedAd resolves the ad sizes and either builds the request locally in
 * loadAdDirect or first fetches an ad string through GAMS2SHelper, which is then turned into a
 * prebuilt request for loadAdDirect. The loader is itself the AdListener, so failure, click and
 * impression events pass through it to mediationCallback. The inner UnifiedBannerAd and GAMMapper
 * read and write that same outer field, and the banner's refresh reloads its view through
 * refreshBannerAd.
 */
package com.gartebex.sdk.mediation.gam

import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import androidx.core.view.children
import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.admanager.AdManagerAdView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.gartebex.sdk.mediation.toPrecisionType
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdLogger
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.BannerRefreshController
import com.gartebex.sdk.mediation.EventType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationBannerAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationNativeAd
import com.gartebex.sdk.mediation.MediationNativeAdMapper
import com.gartebex.sdk.mediation.MediationNativeCustomFormatAd
import com.gartebex.sdk.mediation.MediationUnifiedAd
import com.gartebex.sdk.mediation.RefreshableBannerAd
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue
import com.gartebex.sdk.mediation.resolveAdSizes
import com.gartebex.sdk.mediation.util.logDebug

/**
 * One instance backs one load; the per-format fields below are filled by the AdLoader callbacks
 * and then shared with the inner wrapper classes.
 */
@Keep
class GAMUnifiedAdLoader internal constructor(
  private val configuration: MediationAdConfiguration,
  private val callback: MediationAdLoadCallback<MediationUnifiedAd, MediationCallback>,
) : AdListener(), MediationUnifiedAd {
  // Loaded banner part of the unified ad, if any
  override var bannerAd: MediationBannerAd? = null

  /**
   * Set in the forNativeAd callback to a GAMNativeAd wrapping a GAMMapper.
   */
  override var nativeAd: MediationNativeAd? = null

  /**
   * Set in the custom-format callback; the custom click listener reads it at click time.
   */
  override var nativeCustomFormatAd: MediationNativeCustomFormatAd? = null

  /**
   * Assigned from callback.onSuccess in deliverSuccess and replaced by GAMMapper, UnifiedBannerAd
   * and the custom-format wrapper. Every forwarder uses a safe call, so events arriving while it
   * is null are dropped.
   */
  override var mediationCallback: MediationCallback? = null

  // Declare the type of ad as unified
  override val adType: AdType = AdType.UNIFIED

  // Declare the SDK used for ad mediation as GAM
  override val sdk: SDK = SDK.GAM

  // Set the Time-To-Live (TTL) of the ad from the configuration
  override val ttl: Long = configuration.ttl

  // Set the eCPM metrics of the ad from the configuration
  override var eCPM: Double? = configuration.eCPM

  /**
   * Only the first format to load calls onSuccess; any later format still sets its own field but
   * reports nothing more.
   */
  private var hasDeliveredSuccess = false
  private fun deliverSuccess() {
    if (hasDeliveredSuccess) return
    hasDeliveredSuccess = true
    mediationCallback = callback.onSuccess(this)
  }

  override fun destroy() {
    bannerAd?.destroy()
    bannerAd = null
    nativeAd = null
    nativeCustomFormatAd = null
  }

  /**
   * Failures after a success are ignored, so this listener path never reports both success and
   * failure.
   */
  override fun onAdFailedToLoad(loadAdError: LoadAdError) {
    super.onAdFailedToLoad(loadAdError)
    if (hasDeliveredSuccess) return
    callback.onFailure(AdError(loadAdError.code, loadAdError.message))
  }

  override fun onAdClicked() {
    super.onAdClicked()
    mediationCallback?.onAdClicked()
  }

  override fun onAdImpression() {
    super.onAdImpression()
    mediationCallback?.onAdImpression()
  }

  /**
   * Initiates an unified ad load request on the GAM SDK.
   */
  fun loadUnifiedAd(extras: Map<String, String?>? = null) {
    // The resolved sizes apply only to the banner format registered through forAdManagerAdView.
    val adSizes =
      resolveAdSizes(
        configuration.adaptiveAdWidth,
        configuration.adaptiveAdHeight,
        configuration,
      )
    if (configuration.enableGamS2S) {
      loadAdS2S(extras, adSizes)
    } else {
      loadAdDirect(extras, adSizes)
    }
  }

  /** Fetches the S2S ad response, then loads the unified ad with a request built from it. */
  private fun loadAdS2S(
    extras: Map<String, String?>?,
    adSizes: Array<AdSize>,
  ) {
    // The initial S2S fetch asks for AdFormat.NATIVE; refreshBannerAd later asks for
    // AdFormat.BANNER.
    GAMS2SHelper().loadAd(
      configuration = configuration,
      adType = AdFormat.NATIVE,
      sizes = adSizes,
      onSuccess = { adString ->
        val adManagerRequest = AdManagerAdRequest.Builder().setAdString(adString).build()
        loadAdDirect(extras, adSizes, adManagerRequest)
      },
      onFailure = { code, error ->
        callback.onFailure(AdError(code, "S2S: $error"))
      },
    )
  }

  /**
   * Initiates an unified ad load request on the GAM SDK.
   *
   * @param adRequest Optional server-side built AdManagerAdRequest.
   */
  private fun loadAdDirect(
    extras: Map<String, String?>?,
    adSizes: Array<AdSize>,
    adRequest: AdManagerAdRequest? = null,
  ) {
    // All three formats are registered on one AdLoader, and the SDK invokes the callback for
    // whichever format is served.
    val adLoader =
      AdLoader.Builder(configuration.context, configuration.adUnitId)
        .forNativeAd { nativeAd ->
          val adView = NativeAdView(configuration.context)
          // The MediaView has to be attached before GAMMapper is built, because its init reads
          // adView.mediaView.
          adView.mediaView = MediaView(configuration.context)
          this@GAMUnifiedAdLoader.nativeAd = GAMMapper(nativeAd, adView).apply {
            // This overwrites the star rating value the mapper's init may have set with the
            // configured eCPM.
            starRating = configuration.eCPM
          }.let { mapper ->
            GAMNativeAd(mapper, configuration.ttl)
          }
          // Paid event listener
          nativeAd.setOnPaidEventListener { adValue ->
            mediationCallback?.onPaidEvent(
              normalizeRevenue(adValue.valueMicros, SDK.GAM),
              configuration.adUnitId,
              "GAM",
              adValue.currencyCode,
              adValue.precisionType.toPrecisionType(),
            )
            // The callback receives normalized revenue, while this event logs the raw micros as a
            // string, for example 1500000 becomes "1500000".
            AdLogger.logEvent(
              configuration.reqId, EventType.AD_ECPM, adType,
              configuration.placement.id, configuration.adUnitId, sdk, configuration,
              mutableMapOf(
                "valueMicros" to adValue.valueMicros.toString(),
                "currencyCode" to adValue.currencyCode,
                "precision" to adValue.precisionType.toString(),
              ).also { logDebug(it.toString(), "ad impression ecpm") },
            )
          }
          // The paid listener is attached before success is reported, but it forwards nothing
          // until mediationCallback is assigned.
          deliverSuccess()
        }
        .forAdManagerAdView({ adManagerAdView ->
          // Paid event listener for banner ad
          adManagerAdView.setOnPaidEventListener { adValue ->
            mediationCallback?.onPaidEvent(
              normalizeRevenue(adValue.valueMicros, SDK.GAM),
              configuration.adUnitId,
              "GAM",
              adValue.currencyCode,
              adValue.precisionType.toPrecisionType(),
            )
            // Same revenue reporting as the native path, bound to the banner view.
            AdLogger.logEvent(
              configuration.reqId, EventType.AD_ECPM, adType,
              configuration.placement.id, configuration.adUnitId, sdk, configuration,
              mutableMapOf(
                "valueMicros" to adValue.valueMicros.toString(),
                "currencyCode" to adValue.currencyCode,
                "precision" to adValue.precisionType.toString(),
              ).also { logDebug(it.toString(), "ad impression ecpm") },
            )
          }
          // Wrapping the view does not start refreshing; that waits for startAutoRefresh.
          this.bannerAd = UnifiedBannerAd(this.configuration, adManagerAdView)
          deliverSuccess()
        }, *adSizes)
        .apply {
          // When custom clicks are disabled, a null listener is passed and the SDK handles clicks
          // itself.
          val customClickListener =
            if (configuration.customClickEnabled) {
              NativeCustomFormatAd.OnCustomClickListener { _, clickedText ->
                val customFormatAd = this@GAMUnifiedAdLoader.nativeCustomFormatAd
                // This local name shadows the load callback; it holds the mediation callback read
                // at click time.
                val callback = mediationCallback
                if (customFormatAd != null && callback != null) {
                  callback.onAssetClicked(customFormatAd, clickedText)
                }
              }
            } else {
              null
            }
          // A null or empty ID list registers no custom format. Each ID is registered with the
          // same handler and click listener.
          configuration.nativeCustomFormatId?.takeIf { it.isNotEmpty() }?.forEach { templateId ->
            forCustomFormatAd(templateId, { customFormatAd ->
              this@GAMUnifiedAdLoader.nativeCustomFormatAd =
                GAMNativeCustomFormatAd(customFormatAd, configuration.ttl) { callback ->
                  this@GAMUnifiedAdLoader.mediationCallback = callback
                }
              // The wrapper's lambda writes any new callback back to the outer field, so later
              // click and impression events reach it.
              deliverSuccess()
            }, customClickListener)
          }
        }
        .withAdListener(this)
        .withNativeAdOptions(
          NativeAdOptions.Builder()
            .setRequestCustomMuteThisAd(true)
            .apply {
              // When parseSizeKeyword returns null, the SDK's default media aspect ratio is kept.
              parseSizeKeyword(configuration.aspectRatio)?.let { setMediaAspectRatio(it) }
            }
            .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
            .build(),
        )
        .build()

    // Merge targeting params: configuration + extras
    val mergedTargeting = mutableMapOf<String, String?>().apply {
      // Configuration targeting goes in first, so extras overwrite duplicate keys. For example,
      // pos=top from configuration with pos=bottom in extras gives bottom.
      configuration.adTargeting?.let { putAll(it) }
      extras?.let { putAll(it) }
    }

    // A prebuilt S2S request takes precedence, and in that case the merged targeting is not
    // applied.
    val finalAdRequest = adRequest ?: buildAdRequest(configuration, mergedTargeting)
    adLoader.loadAd(finalAdRequest)
  }

  // --- Internal impl for the unified banner ad ---
  internal inner class UnifiedBannerAd
  /**
   * Wraps the loaded AdManagerAdView and owns its timed refresh.
   */
  constructor(
    configuration: MediationAdConfiguration,
    private val adManagerAdView: AdManagerAdView?,
  ) : MediationBannerAd, RefreshableBannerAd {
    // The type of ad is unified
    override val adType: AdType = AdType.UNIFIED

    // The SDK used for ad mediation is GAM
    override val sdk: SDK = SDK.GAM

    // Extract the Time-To-Live (TTL) of the ad from the configuration
    override val ttl: Long = configuration.ttl

    // Extract the eCPM metrics of the ad from the configuration
    override val eCPM: Double? = configuration.eCPM

    override val view: View?
      get() = adManagerAdView

    // Delegates to the loader's field, so a callback set here is the one the loader's click,
    // impression and paid listeners use.
    override var mediationCallback: MediationCallback?
      get() = this@GAMUnifiedAdLoader.mediationCallback
      set(value) {
        this@GAMUnifiedAdLoader.mediationCallback = value
      }

    // The controller receives the interval, a supplier for the current view and the reload action.
    private val refreshController: BannerRefreshController =
      BannerRefreshController(
        configuration.bannerRefreshInterval,
        { adManagerAdView },
        { refreshBannerAd(adManagerAdView) },
      )

    override fun destroy() {
      // Stop the pending refresh
      refreshController.active = false
      // Clearing the active flag and removing the pending runnable keeps a queued refresh from
      // running on a destroyed view.
      refreshController.handler.removeCallbacks(refreshController.refreshRunnable)
      adManagerAdView?.destroy()
    }

    override fun startAutoRefresh() {
      val interval = refreshController.refreshIntervalMillis
      // An interval of zero or less disables refresh. The active check means repeated calls post
      // only one runnable.
      if (interval > 0L && !refreshController.active) {
        refreshController.active = true
        refreshController.handler.postDelayed(refreshController.refreshRunnable, interval)
      }
    }
  }

  /**
   * Maps GAM native assets into the mediation mapper and wires the views for registration.
   */
  internal inner class GAMMapper(private val nativeAd: NativeAd, private val adView: NativeAdView) :
    MediationNativeAdMapper() {

    init {
      // Initialize properties using the provided NativeAd object
      setHeadLine(nativeAd.headline)
      setBody(nativeAd.body)
      setCallToAction(nativeAd.callToAction)
      setLogo(nativeAd.icon?.uri?.toString())
      setMediaView(adView.mediaView)
      setPrice(nativeAd.starRating)
      // With this set, clicks are handled by the host views registered in trackViews.
      setOverrideClickHandling(true)

      // Set the image URL if there are images available
      if (nativeAd.images.isNotEmpty())
        // Only the first image's URI is exposed.
        setImageUrl(nativeAd.images[0].uri.toString())
    }

    /**
     * Stores the callback on the loader, so it is shared with the loader's event forwarding.
     */
    override fun setMediationCallback(mediationCallback: MediationCallback?) {
      this@GAMUnifiedAdLoader.mediationCallback = mediationCallback
    }

    /**
     * Takes the first child of the compose view, moves it into the NativeAdView, registers the
     * native ad, then puts the NativeAdView back under the compose view. If the view is not a
     * ViewGroup, has no child, or its first child is already the NativeAdView, nothing is
     * registered.
     */
    override fun trackViews(composeView: View, assetView: Map<String, View>?) {
      val container = composeView as? ViewGroup ?: return
      // The identity check stops a second call from wrapping adView inside itself.
      val composeChild = container.children.firstOrNull()?.takeIf { it !== adView } ?: return
      container.removeView(composeChild)

      // Expected asset keys are headline, body, icon, cta and starRating. A missing key assigns
      // null and clears any earlier binding.
      adView.headlineView = assetView?.get("headline")
      adView.bodyView = assetView?.get("body")
      adView.iconView = assetView?.get("icon")
      adView.callToActionView = assetView?.get("cta")
      adView.starRatingView = assetView?.get("starRating")

      // Move the compose child into the native ad view
      adView.removeView(composeChild)
      // A view must have no parent before addView, which is why the child was first removed from
      // the container.
      adView.addView(composeChild)

      // Register the native ad with the view
      adView.setNativeAd(nativeAd)

      // Detach & reattach adView itself
      (adView.parent as? ViewGroup)?.removeView(adView)
      // The result is container, then adView, then the original compose child.
      container.addView(adView)
    }

    override fun prepare() {
      // Destroys the underlying GAM NativeAd.
      nativeAd.destroy()
    }
  }
  private fun refreshBannerAd(adManagerAdView: AdManagerAdView?) {
    // A null view makes the refresh a no-op.
    if (adManagerAdView == null) return
    if (configuration.enableGamS2S) {
      val resolved = resolveAdSizes(configuration.adaptiveAdWidth, configuration.adaptiveAdHeight, configuration)
      // An S2S failure is only logged, and the view keeps showing its current ad.
      GAMS2SHelper().loadAd(
        configuration, AdFormat.BANNER, resolved,
        onSuccess = { adString -> adManagerAdView.loadAd(AdManagerAdRequest.Builder().setAdString(adString).build()) },
        onFailure = { _, error -> logDebug(error, "GAM unified banner refresh failed") },
      )
    } else {
      // The refresh request is built with null targeting, so extras from the first load are not
      // applied again.
      adManagerAdView.loadAd(buildAdRequest(configuration, null))
    }
  }
}
