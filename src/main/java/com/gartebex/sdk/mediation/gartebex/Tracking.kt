package com.gartebex.sdk.mediation.gartebex

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The tracker URLs of a direct ad: pinged on click, on impression and on a viewable impression.
 */
@Keep
data class Tracking(
    @SerializedName("click") val click: List<String>? = null,
    @SerializedName("impression") val impression: List<String>? = null,
    @SerializedName("view_impression") val viewImpression: List<String>? = null,
)
