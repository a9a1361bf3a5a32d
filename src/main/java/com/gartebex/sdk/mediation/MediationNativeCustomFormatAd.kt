/*
 * Here the host builds its own view from assets it looks up by name. It then reports the clicks on
 * each asset and the impression itself, through performClick and recordImpression. The image,
 * media and measurement types come from Google Mobile Ads.
 */
package com.gartebex.sdk.mediation

import android.view.View
import androidx.annotation.Keep
import com.google.android.gms.ads.MediaContent
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeCustomFormatAd

/**
 * A native ad of a custom format: the host reads its assets by name.
 */
@Keep
interface MediationNativeCustomFormatAd : Ad {
    var mediationCallback: MediationCallback?

    fun getText(assetName: String): CharSequence?
    fun getImage(assetName: String): NativeAd.Image?
    fun getAvailableAssetNames(): List<String?>?
    fun getCustomFormatId(): String?
    fun getMediaContent(): MediaContent?
    fun getDisplayOpenMeasurement(): NativeCustomFormatAd.DisplayOpenMeasurement?
    fun performClick(assetName: String)
    fun recordImpression()
    fun trackViewability(view: View) {}
}
