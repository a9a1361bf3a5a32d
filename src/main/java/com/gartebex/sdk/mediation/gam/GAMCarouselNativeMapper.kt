/*
 * Adapts one GAM NativeAd to the SDK's native mapper. The constructor copies the ad's text, icon,
 * media and first image into mapper fields. trackViews then moves the host's rendered content
 * inside the GAM NativeAdView and binds the ad to it. Mediation callbacks are forwarded to the
 * supplied lambda, and prepare destroys the wrapped NativeAd.
 */
package com.gartebex.sdk.mediation.gam

import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationNativeAdMapper

internal class GAMCarouselNativeMapper(
    val nativeAd: NativeAd,
    val adView: NativeAdView,
    val onCallbackSet: (MediationCallback?) -> Unit
) : MediationNativeAdMapper() {
    init {
        headLine = nativeAd.headline
        body = nativeAd.body
        advertiser = nativeAd.advertiser
        callToAction = nativeAd.callToAction
        logo = nativeAd.icon?.uri?.toString()
        mediaView = adView.mediaView
        price = nativeAd.starRating
        // Click handling is marked as overridden on the mapper.
        setOverrideClickHandling(true)
        aspectRatio = nativeAd.mediaContent?.aspectRatio
        // Only the first image is used. A null first entry leaves imageUrl null, and an empty list
        // leaves it unset.
        if (nativeAd.images.isNotEmpty()) {
            imageUrl = nativeAd.images[0]?.uri?.toString()
        }
    }

    override fun trackViews(view: View, clickableAssetViews: Map<String, View>?) {
        // If the view is not a ViewGroup or has no child, nothing is tracked and adView is never
        // attached; if its first child is already adView (tracked before), it stays as it is.
        val containerView = view as? ViewGroup
        val child = containerView?.children?.firstOrNull()?.takeIf { it !== adView }
        if (containerView == null || child == null) {
            return
        }
        // The child must leave the container before it is added to adView, because an Android view
        // can have only one parent.
        containerView.removeView(child)
        // Asset views are looked up by the keys "headline", "body", "icon", "cta" and
        // "starRating". Any missing key sets that view to null. They are assigned before
        // setNativeAd binds the ad.
        adView.headlineView = clickableAssetViews?.get("headline")
        adView.bodyView = clickableAssetViews?.get("body")
        adView.iconView = clickableAssetViews?.get("icon")
        adView.callToActionView = clickableAssetViews?.get("cta")
        adView.starRatingView = clickableAssetViews?.get("starRating")
        adView.removeView(child)
        adView.addView(child)
        adView.setNativeAd(nativeAd)
        (adView.parent as? ViewGroup)?.removeView(adView)
        // adView is first detached from any earlier parent, then takes the child's place in the
        // container, so the result is container → adView → child.
        containerView.addView(adView)
    }

    override fun setMediationCallback(callback: MediationCallback?) {
        onCallbackSet(callback)
    }

    override fun prepare() {
        // prepare releases the wrapped NativeAd by destroying it.
        nativeAd.destroy()
    }
}
