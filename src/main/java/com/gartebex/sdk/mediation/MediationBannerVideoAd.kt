package com.gartebex.sdk.mediation

import android.view.View
import androidx.annotation.Keep

/**
 * A banner that plays video; the host adds [view] to its layout.
 */
@Keep
interface MediationBannerVideoAd : Ad {
    val view: View?
    var mediationCallback: MediationCallback?

    fun pause()
    fun resume()
    fun startAutoRefresh() {}
}
