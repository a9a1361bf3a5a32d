/*
 * Bridges Meta Audience Network native ad events to the mediation layer. The loader is itself the
 * NativeAdListener: when an ad loads, it wraps nativeAd and mediaView in a MetaMapper, passes a
 * MetaNativeAd to adLoadCallback, and keeps the returned MediationCallback so later click and
 * impression events reach it. The caller must set nativeAd, mediaView, adLoadCallback and ttl
 * before load events arrive, because onAdLoaded reads them. MetaMapper is an inner class, so it
 * shares the loader's fields, and its setMediationCallback replaces the callback the listener
 * forwards to.
 */
package com.gartebex.sdk.mediation.meta

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.AdOptionsView
import com.facebook.ads.MediaView
import com.facebook.ads.NativeAd
import com.facebook.ads.NativeAdListener
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationNativeAdMapper
import com.gartebex.sdk.mediation.NativeAdLoader
import com.gartebex.sdk.mediation.MediationNativeAd

//handle native ads
class MetaNativeAdLoader : NativeAdLoader, NativeAdListener {
	/**
	 * Lateinit, so reading it in onAdLoaded or trackViews before it is assigned throws
	 * UninitializedPropertyAccessException.
	 */
	internal lateinit var nativeAd: NativeAd
	internal var mediaView: MediaView? = null
	internal var adLoadCallback: MediationAdLoadCallback<MediationNativeAd, MediationCallback>? = null
	private var mediationCallback: MediationCallback? = null
	/**
	 * Handed to each MetaNativeAd built on load; it stays 0 unless the caller sets it.
	 */
	internal var ttl:Long = 0

	/**
	 * Passes Meta's error code through. When the error is null, the code falls back to 101 and the
	 * message is null.
	 */
	override fun onError(ad: Ad?, error: AdError?) {
		adLoadCallback?.onFailure(
			com.gartebex.sdk.mediation.AdError(
				error?.errorCode ?: 101,
				error?.errorMessage
			)
		)
	}

	override fun onAdLoaded(ad: Ad?) {
		// A null ad triggers neither onSuccess nor onFailure, so the load callback gets no result.
		if (ad != null) {
			val metaMapper = MetaMapper(nativeAd, mediaView)
			// The value onSuccess returns becomes the target of click and impression events. If
			// adLoadCallback is null, nothing is reported and the field stays null.
			mediationCallback = adLoadCallback?.onSuccess(MetaNativeAd(metaMapper, ttl))
		}
	}

	override fun onAdClicked(ad: Ad?) {
		mediationCallback?.onAdClicked()
	}

	override fun onLoggingImpression(ad: Ad?) {
		mediationCallback?.onAdImpression()
	}

	override fun onMediaDownloaded(ad: Ad?) {

	}
	inner class MetaMapper(private val nativeAd: NativeAd, private val metaMediaView: MediaView?) :
		MediationNativeAdMapper() {
		private val loader: MetaNativeAdLoader = this@MetaNativeAdLoader

		init {
			callToAction = nativeAd.adHeadline
			logo = nativeAd.adBodyText
			body = nativeAd.adCallToAction
			imageUrl = nativeAd.adIcon?.url
			mediaView = metaMediaView
			overrideClickHandling = true
			landingUrl = nativeAd.adCoverImage?.url
		}

		override fun trackViews(rootView: View, assetViews: Map<String, View>?) {
			// Clears any earlier registration, so a repeated trackViews call rebinds the ad to the
			// new root view.
			nativeAd.unregisterView()
			val adOptionsView = AdOptionsView(rootView.context, loader.nativeAd, null)
			// Posted to the main-thread queue, so the options view is attached after the current
			// work rather than during it.
			rootView.post { attachOptionsView(rootView, adOptionsView) }
			nativeAd.registerViewForInteraction(
				rootView,
				metaMediaView,
				assetViews?.values?.toMutableList()
			)
		}

		override fun setMediationCallback(mediationCallback: MediationCallback?) {
			// Writes the loader's field, so later onAdClicked and onLoggingImpression calls go to
			// this callback.
			loader.mediationCallback = mediationCallback
		}

		override fun prepare() {
			nativeAd.destroy()
		}

	}
	companion object {
		private fun attachOptionsView(rootView: View, adOptionsView: AdOptionsView) {
			val layoutParams = FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
			)
			(rootView as? ViewGroup)?.addView(adOptionsView)
			// The second post waits until the options view has been laid out, because its width is
			// 0 before that.
			adOptionsView.post { positionOptionsView(layoutParams, rootView, adOptionsView) }
		}

		private fun positionOptionsView(
			layoutParams: FrameLayout.LayoutParams,
			rootView: View,
			adOptionsView: AdOptionsView
		) {
			// For example, a 360 px root and a 48 px options view give a leftMargin of 312, which
			// lines up their right edges.
			layoutParams.leftMargin = rootView.width - adOptionsView.width
			adOptionsView.layoutParams = layoutParams
		}
	}
}
