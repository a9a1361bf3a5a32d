/*
 * Turns a loaded Ad into a native ad mapper. The init block copies the ad's text, images, price
 * and URLs into the inherited mapper properties once. Clicks and impressions then go to whatever
 * callback was last set, and each tracking URL is fired through adLoader. The callback must be set
 * before these events happen, or the safe calls drop the callback notifications silently.
 */
package com.gartebex.sdk.mediation.gartebex

import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationNativeAdMapper
import com.gartebex.sdk.mediation.PrecisionType
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.normalizeRevenue
import com.gartebex.sdk.mediation.gartebex.view.GarteBexMediaView
import com.gartebex.sdk.mediation.gartebex.view.MediaContent

internal class GarteBexLoadedNativeMapper(
    private val configuration: MediationAdConfiguration,
    private val ad: Ad,
    private val adLoader: AdLoader
) : MediationNativeAdMapper() {

    private var mediationCallback: MediationCallback? = null

    init {
        headLine = ad.title
        body = ad.body
        callToAction = ad.cta
        logo = ad.logo
        dspBranding = ad.dspBranding
        // The media view uses the configuration's context, and its content is the same mainImage
        // URL that is also stored in imageUrl.
        mediaView = GarteBexMediaView(configuration.context).apply {
            mediaContent = MediaContent(ad.mainImage)
        }
        price = ad.ecpm
        imageUrl = ad.mainImage
        landingUrl = ad.destUrl
        openUrlInApp = ad.openUrlInApp
        setOverrideClickHandling(false)
        overrideImpressionHandling = true
    }

    private var impressionTracked = false


    /**
     * There is no guard here, so every call notifies the callback again and fires all click URLs
     * again.
     */
    override fun recordClicks() {
        mediationCallback?.onAdClicked()
        ad.tracking?.click?.forEach { url ->
            adLoader.trackUrl(url)
        }
    }

    override fun destroy() {
    }

    override fun recordImpression() {
        // The flag is set before any reporting. Because of that, the callback, impression URLs and
        // paid event happen at most once per mapper, even if reporting is re-entered.
        if (impressionTracked) return

        impressionTracked = true
        mediationCallback?.onAdImpression()

        // Track impression-specific URLs
        ad.tracking?.impression?.forEach { url ->
            adLoader.trackUrl(url)
        }

        // A missing eCPM is reported as 0.0 revenue. It is still normalized for SDK.GARTEBEX and
        // sent after the impression URLs.
        mediationCallback?.onPaidEvent(
            normalizeRevenue(
                (ad.ecpm ?: 0.0),
                SDK.GARTEBEX
            ), ad.resolveAdUnitId(configuration), "GARTEBEX", ad.cur.toString(), PrecisionType.ESTIMATED
        )
    }


    /**
     * A null callback is accepted. Events that arrive while it is null are not reported to any
     * callback.
     */
    override fun setMediationCallback(callback: MediationCallback?) {
        mediationCallback = callback
    }
}
