package com.gartebex.sdk.mediation

import android.content.Context
import androidx.annotation.Keep

/**
 * A loaded full-screen ad, shown by [showAd].
 */
@Keep
interface MediationInterstitialAd : Ad {
    var mediationCallback: MediationInterstitialCallback?

    fun showAd(context: Context)
}
