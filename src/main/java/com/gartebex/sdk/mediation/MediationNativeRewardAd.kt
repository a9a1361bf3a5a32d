package com.gartebex.sdk.mediation

import android.view.View
import androidx.annotation.Keep
import com.gartebex.sdk.mediation.gartebex.DSPBranding
import com.google.gson.JsonObject

/**
 * A native ad that grants [reward] when [hasReward]: its own kind of ad, with the assets and the
 * view tracking of [MediationNativeAd].
 */
@Keep
abstract class MediationNativeRewardAd : Ad {
    abstract val hasReward: Boolean
    abstract val reward: JsonObject?

    abstract val headLine: String?
    abstract val callToAction: String?
    abstract val body: String?
    abstract val logo: String?
    abstract val mediaView: View?
    abstract val imageURL: String?
    abstract val starRating: Double?
    abstract val landingUrl: String?
    abstract val advertiser: String?
    abstract val dspBranding: DSPBranding?
    abstract val overrideImpressionHandling: Boolean
    abstract val overrideClickHandling: Boolean
    open val aspectRatio: Float? = null
    open val openUrlInApp: Boolean = false
    abstract var mediationCallback: MediationCallback?

    open fun trackViews(view: View, iconView: View?, viewMap: Map<String, View>?) {}
    open fun recordImpression() {}
    open fun recordClicks() {}
}
