/*
 * Wraps a decoded bitmap and its source URL as a Google Mobile Ads native image, with a fixed
 * scale of 1.0.
 */
package com.gartebex.sdk.mediation.gartebex

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import com.google.android.gms.ads.nativead.NativeAd

internal class GarteBexNativeCustomAdImage(
    private val drawable: BitmapDrawable,
    private val url: String,
) : NativeAd.Image() {
    override fun getDrawable(): Drawable = drawable
    override fun getUri(): Uri = Uri.parse(url)
    override fun getScale(): Double = 1.0
}
