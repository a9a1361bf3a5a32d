/*
 * Holds end card settings read from JSON through Gson, mapping snake_case keys to properties; with
 * every field defaulted, it starts disabled, with no type, URLs or auto-close time.
 */
package com.gartebex.sdk.mediation.gartebex

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class EndCardConfig(

    @SerializedName("enabled")
    val enabled: Boolean = false,

    @SerializedName("type")
    val type: String? = null,

    @SerializedName("resource_url")
    val resourceUrl: String? = null,

    @SerializedName("click_url")
    val clickUrl: String? = null,

    @SerializedName("auto_close_time")
    val autoCloseTime: Int? = null
)
