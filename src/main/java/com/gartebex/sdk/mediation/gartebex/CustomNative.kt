package com.gartebex.sdk.mediation.gartebex

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * Represents a Custom Native object with its list of `CustomObject` custom fields.
 */
@Keep
data class CustomNative(
    @SerializedName("id") val id: String? = null,
    @SerializedName("name") val name: String? = null,
    @SerializedName("custom_fields") val customFields: List<CustomObject>? = null
)
