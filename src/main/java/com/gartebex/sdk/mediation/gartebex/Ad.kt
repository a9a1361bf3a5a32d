/*
 * Holds one ad as the server sends it, with each property mapped to its JSON key by Gson's
 * SerializedName. Only ecpm, cur, ttl and adType have no default. The creative, tracking, render
 * and reward settings are nullable or default to false, so one class can describe every ad type.
 */
package com.gartebex.sdk.mediation.gartebex

import androidx.annotation.Keep
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.Size

/**
 * Keep stops code shrinking from removing or renaming this class and its members, which Gson reads
 * by reflection. The SerializedName strings, not the Kotlin names, are the wire keys: a property
 * can be renamed without changing the payload format, but editing a key changes which JSON field
 * is read.
 */
@Keep
data class Ad(
    @SerializedName("ecpm")
    val ecpm: Double?,
    @SerializedName("cur")
    val cur: String?,
    @SerializedName("ttl")
    val ttl: Int?,
    @SerializedName("ad_type")
    val adType: AdType,

    @SerializedName("dest_url")
    val destUrl: String? = null,
    @SerializedName("adunit_id")
    val adUnitId: String? = null,
    @SerializedName("logo")
    val logo: String? = null,
    @SerializedName("main_image")
    val mainImage: String? = null,
    @SerializedName("vast_tag")
    val vastTag: String? = null,

    @SerializedName("title")
    val title: String? = null,
    @SerializedName("body")
    val body: String? = null,
    @SerializedName("cta")
    val cta: String? = null,
    @SerializedName("html")
    val html: String? = null,
    @SerializedName("size")
    val size: Size? = null,
    @SerializedName("dsp_branding")
    val dspBranding: DSPBranding? = null,

    // Tracking configuration
    @SerializedName("tracking")
    val tracking: Tracking? = null,

    @SerializedName("close_after_seconds")
    val closeAfterSeconds: Int? = null,

    /**
     * Customization configuration for the ad rendering.
     */
    @SerializedName("ad_render_config")
    val adRenderConfig: AdRenderConfig? = null,

    @SerializedName("open_url_in_app")
    val openUrlInApp: Boolean = false,
    @SerializedName("custom_native")
    val customNative: CustomNative? = null,

    /**
     * When true, indicates that the ad carries a reward.
     * Defaults to false.
     */
    @SerializedName("has_reward")
    val hasReward: Boolean = false,

    /**
     * Optional reward payload delivered by the ad server.
     */
    @SerializedName("reward")
    val reward: JsonObject? = null
)
