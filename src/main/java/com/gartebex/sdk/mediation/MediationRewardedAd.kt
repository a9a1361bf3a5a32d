package com.gartebex.sdk.mediation

import android.content.Context
import androidx.annotation.Keep

/**
 * A loaded rewarded (or rewarded interstitial) ad, shown by [showAd].
 */
@Keep
interface MediationRewardedAd : Ad {
    var mediationCallback: MediationRewardedCallback?

    fun showAd(context: Context)
}
