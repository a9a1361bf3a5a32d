/*
 * Carries SDK settings; Gson fills the private muteConfig from the "mute" key, and the mute getter
 * turns an absent value into true.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Settings(
    val key: String,
    val integrationVersion: String? = "",
    val contentVideoUrl: String? = null,
    val cacheVideo: Boolean = false,
    @SerializedName("mute") private val muteConfig: Boolean? = null,
) {
    // Muted unless the config says otherwise
    val mute: Boolean get() = muteConfig ?: true
}
