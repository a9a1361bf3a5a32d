/*
 * Lists every ad format the SDK knows. Each constant carries its name twice: @SerializedName is
 * what Gson reads and writes in JSON, and value is the same string for code that compares or sends
 * it directly. The two must stay equal.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Ad formats, as the remote config and the ad server name them in `value`.
 */
@Keep
enum class AdType(val value: String) {
    @SerializedName("banner") BANNER("banner"),
    @SerializedName("carousel_banner") CAROUSEL_BANNER("carousel_banner"),
    @SerializedName("banner_video") BANNER_VIDEO("banner_video"),
    @SerializedName("native") NATIVE("native"),
    @SerializedName("native_reward") NATIVE_REWARD("native_reward"),
    @SerializedName("carousel_native") CAROUSEL_NATIVE("carousel_native"),
    @SerializedName("interstitial") INTERSTITIAL("interstitial"),
    @SerializedName("rewarded") REWARDED("rewarded"),
    @SerializedName("rewarded_interstitial") REWARDED_INTERSTITIAL("rewarded_interstitial"),
    @SerializedName("unified") UNIFIED("unified"),
    @SerializedName("native_custom") NATIVE_CUSTOM("native_custom"),
    @SerializedName("app_open") APP_OPEN("app_open"),
    /**
     * Has no ad interface of its own: Adapter.loadUnifiedAoiAd hands back a MediationAppOpenAd.
     */
    @SerializedName("unified_aoi") UNIFIED_AOI("unified_aoi"),
    @SerializedName("video") VIDEO("video"),
}
