/*
 * Wraps a GAM NativeCustomFormatAd so the mediation layer can read its assets, media content and
 * measurement object, and can trigger clicks, impressions and destruction, each delegated directly
 * to the wrapped ad. The constructor fixes the expiry reported as ttl and a function that hands
 * any assigned mediation callback to the loader that created the ad.
 */
package com.gartebex.sdk.mediation.gam

import androidx.annotation.Keep
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd.DisplayOpenMeasurement
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.MediationNativeCustomFormatAd
import com.gartebex.sdk.mediation.SDK

/**
 * Every instance reports adType NATIVE_CUSTOM and sdk GAM.
 */
@Keep
internal class GAMNativeCustomFormatAd(
    private val ad: NativeCustomFormatAd,
    private val expiry: Long,
    private val onMediationCallbackSet: (MediationCallback?) -> Unit
) : MediationNativeCustomFormatAd {
    override fun getMediaContent(): MediaContent? = ad.mediaContent

    override fun getImage(assetName: String): NativeAd.Image? = ad.getImage(assetName)

    override fun getDisplayOpenMeasurement(): DisplayOpenMeasurement? = ad.displayOpenMeasurement

    override fun getText(assetName: String): CharSequence? = ad.getText(assetName)

    override fun getCustomFormatId(): String? = ad.customFormatId

    override fun getAvailableAssetNames(): List<String?>? = ad.availableAssetNames

    override fun destroy() {
        ad.destroy()
    }

    override fun performClick(assetName: String) {
        ad.performClick(assetName)
    }

    override fun recordImpression() {
        ad.recordImpression()
    }

    /**
     * Write-only: reads always give null; writes go to onMediationCallbackSet so the loader that receives clicks and
     * impressions holds the callback.
     */
    override var mediationCallback: MediationCallback?
        get() = null
        set(value) {
            onMediationCallbackSet.invoke(value)
        }

    override val adType: AdType
        get() = AdType.NATIVE_CUSTOM
    override val sdk: SDK
        get() = SDK.GAM
    /**
     * Returns the expiry passed in unchanged; the loader supplies configuration.ttl here.
     */
    override val ttl: Long
        get() = expiry
}
