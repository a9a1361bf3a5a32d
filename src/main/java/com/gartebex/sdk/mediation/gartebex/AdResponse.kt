package com.gartebex.sdk.mediation.gartebex

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * The ad server's reply to v1/rapi: the ads served, or the error when `success` is false.
 */
@Keep
data class AdResponse(
    @SerializedName("success") val success: Boolean,
    @SerializedName("ads") val ads: List<Ad> = emptyList(),
    @SerializedName("error") val error: Error? = null,
)
