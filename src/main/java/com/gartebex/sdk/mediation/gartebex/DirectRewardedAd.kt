/*
 * Wraps a rewarded ad so it reports SDK.GARTEBEX_DIRECT, sending showing, destroying, price, ad
 * unit and the callback to the delegate. adType and ttl are read once at construction; eCPM,
 * adUnit and mediationCallback are read from the delegate on each access.
 */
package com.gartebex.sdk.mediation.gartebex

import android.content.Context
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationRewardedAd
import com.gartebex.sdk.mediation.SDK

internal class DirectRewardedAd(
    private val delegate: MediationRewardedAd
) : MediationRewardedAd {

    override val adType: AdType = delegate.adType
    override val sdk: SDK = SDK.GARTEBEX_DIRECT
    override val ttl: Long = delegate.ttl

    override val eCPM: Double? get() = delegate.eCPM
    override val adUnit: String? get() = delegate.adUnit

    override var mediationCallback
        get() = delegate.mediationCallback
        set(value) { delegate.mediationCallback = value }

    override fun showAd(context: Context) = delegate.showAd(context)
    override fun destroy() = delegate.destroy()
}
