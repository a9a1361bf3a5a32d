package com.gartebex.sdk.mediation

import android.content.Context
import androidx.annotation.Keep

/**
 * A loaded video ad, played by [showAd].
 */
@Keep
interface MediationVideoAd : Ad {
    var mediationCallback: MediationVideoCallback?

    fun showAd(context: Context)
}
