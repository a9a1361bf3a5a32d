package com.gartebex.sdk.mediation.gartebex

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * One named text asset of a custom native ad.
 */
@Keep
data class CustomObject(
    @SerializedName("key") val key: String,
    @SerializedName("value") val value: String? = null,
)
