package com.gartebex.sdk.mediation

import android.view.View
import androidx.annotation.Keep

/**
 * A loaded banner: the host adds [view] to its layout.
 */
@Keep
interface MediationBannerAd : Ad {
    val view: View?
    var mediationCallback: MediationCallback?
}
