package com.gartebex.sdk.mediation

import android.content.Context
import androidx.annotation.Keep

/**
 * A loaded app open ad, shown by [showAd].
 */
@Keep
interface MediationAppOpenAd : Ad {
    var mediationCallback: MediationAppOpenCallback?

    fun showAd(context: Context)
}
