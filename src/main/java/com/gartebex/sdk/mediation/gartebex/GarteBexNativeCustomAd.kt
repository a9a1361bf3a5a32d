/*
 * Turns one ad response into a custom-format native ad. Text assets come first from the ad's
 * custom fields by exact key, then from the standard fields by a normalized name. Clicks and
 * impressions go to the mediation callback and to every tracking URL through recordTracker, and
 * the first impression also reports a paid event. Viewability tracking is ignored while a tracker
 * is active or after that tracker's terminal callback has run, and destroy stops it. The image is
 * supplied at construction, and downloadImage can fetch one beforehand.
 */
package com.gartebex.sdk.mediation.gartebex

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.view.View
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationNativeCustomFormatAd
import com.gartebex.sdk.mediation.PrecisionType
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.UrlOpener
import com.gartebex.sdk.mediation.ViewabilityTrackableAd
import com.gartebex.sdk.mediation.normalizeRevenue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.URL

internal class GarteBexNativeCustomAd(
    private val ad: Ad,
    private val configuration: MediationAdConfiguration,
    private val image: NativeAd.Image?,
    private val recordTracker: ((String?) -> Unit),
    private val viewTrackingUrls: List<String>,
    private val setCallback: (MediationCallback?) -> Unit,
): MediationNativeCustomFormatAd, ViewabilityTrackableAd {
    override val adType = AdType.NATIVE_CUSTOM
    override val sdk = SDK.GARTEBEX
    override val eCPM get() = ad.ecpm
    override val ttl = configuration.ttl
    override val adUnit get() = ad.resolveAdUnitId(configuration)
    override fun getMediaContent(): MediaContent? = null

    /**
     * Besides storing the value, the setter hands it to setCallback, so whoever built this ad
     * receives the same callback.
     */
    override var mediationCallback: MediationCallback? = null
        set(value) {
            field = value
            setCallback(value)
        }
    override fun getDisplayOpenMeasurement(): NativeCustomFormatAd.DisplayOpenMeasurement? = null
    override fun destroy() {
        stopViewabilityTracking("destroyed_before_threshold")
    }
    /**
     * The click is reported and its trackers fire before the branch, so the click is counted
     * whether the host handles the asset click or the destination URL is opened here.
     */
    override fun performClick(assetName: String) {
        mediationCallback?.onAdClicked()
        ad.tracking?.click?.forEach { recordTracker(it) }

        if (configuration.customClickEnabled) {
            mediationCallback?.onAssetClicked(this, assetName)
        } else {
            UrlOpener.openUrl(ad.destUrl, ad.openUrlInApp)
        }
    }

    /**
     * Only set by recordImpression. It stops a repeated call from firing the impression trackers
     * or the paid event a second time.
     */
    private var impressionRecorded = false
    override fun recordImpression() {
        if (impressionRecorded) return
        // The flag is set before any callback runs, so a callback that calls recordImpression
        // again returns at once.
        impressionRecorded = true

        mediationCallback?.onAdImpression()

        ad.tracking?.impression?.forEach { recordTracker(it) }

        // A missing eCPM counts as 0.0 before normalization, and a missing ad unit or currency is
        // sent as an empty string.
        mediationCallback?.onPaidEvent(
            normalizeRevenue(ad.ecpm ?: 0.0, sdk),
            ad.resolveAdUnitId(configuration).orEmpty(),
            sdk.name,
            ad.cur.orEmpty(),
            PrecisionType.ESTIMATED
        )
    }

    override fun trackViewability(view: View) {
        startViewabilityTracking(view)
    }

    private var viewabilityTracker: AdViewabilityTracker? = null
    private var viewabilityFinished = false

    override fun startViewabilityTracking(view: View) {
        if (viewabilityTracker != null || viewabilityFinished) return
        val tracker = AdViewabilityTracker(
            view = view,
            config = ViewabilityConfig.create(
                configuration = configuration,
                adType = AdType.NATIVE_CUSTOM,
                adUnitId = adUnit,
                creativeType = "native",
                viewTrackingUrls = viewTrackingUrls
            ),
            onTerminal = { viewabilityFinished = true; viewabilityTracker = null }
        )
        // Timing and the first visibility check happen only for a tracker that did not finish
        // while it was being built.
        if (!tracker.finished) {
            tracker.startTime = SystemClock.uptimeMillis()
            tracker.checkVisibility()
        }
        viewabilityTracker = tracker
    }

    override fun stopViewabilityTracking(reason: String) {
        viewabilityTracker?.finish(reason)
        viewabilityTracker = null
    }

    override fun getCustomFormatId(): String? = ad.customNative?.id
    override fun getAvailableAssetNames(): List<String?>? =
        (ad.customNative?.customFields?.map { it.key }.orEmpty() + defaultAssetNames).distinct()
    override fun getText(assetName: String): CharSequence? {
        // Custom fields with an exact key match take precedence over the standard assets
        ad.customNative?.customFields?.find { it.key == assetName }?.value?.let { return it }

        // Non-alphanumeric characters are dropped and the result lowercased, so "Call-To-Action"
        // becomes "calltoaction" and returns the CTA, and "dest_url" becomes "desturl" and returns
        // the destination URL.
        return when (assetName.filter { it.isLetterOrDigit() }.lowercase()) {
            "headline", "title" -> ad.title
            "body", "attribution" -> ad.body
            "calltoaction", "cta" -> ad.cta
            "clickactionurl", "clickurl", "desturl", "destinationurl" -> ad.destUrl
            else -> null
        }
    }

    override fun getImage(assetName: String): NativeAd.Image? =
        if (assetName.filter { it.isLetterOrDigit() }.lowercase() in imageAssetKeys) image else null

    companion object {
        internal val defaultAssetNames = listOf(
            "Headline", "Body", "Calltoaction", "Image", "dest_url","clickactionURL"
        )

        private val imageAssetKeys = setOf("image", "mainimage","mainimageurl")

        /**
         * Runs on the IO dispatcher. An undecodable stream or any thrown exception gives null.
         */
        internal suspend fun downloadImage(url: String, context: Context): GarteBexNativeCustomAdImage? =
            withContext(Dispatchers.IO) {
                runCatching {
                    URL(url).openStream().use { stream ->
                        val bmp = BitmapFactory.decodeStream(stream) ?: return@withContext null
                        GarteBexNativeCustomAdImage(BitmapDrawable(context.resources, bmp), url)
                    }
                }.getOrNull()
            }
    }
}
