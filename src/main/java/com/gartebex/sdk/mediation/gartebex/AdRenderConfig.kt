package com.gartebex.sdk.mediation.gartebex

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * How a full-screen direct ad is rendered: its type ("video", "playable", "html", "static_image" or
 * "static"), its end card and its player settings.
 */
@Keep
data class AdRenderConfig(
    @SerializedName("type") val type: String? = null,
    @SerializedName("end_card") val endCard: EndCardConfig? = null,
    @SerializedName("ui_config") val uiConfig: UiConfig? = null,
) {
    @Keep
    data class UiConfig(@SerializedName("mute_on_start") val muteOnStart: Boolean? = null)
}
