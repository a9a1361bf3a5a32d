/*
 * Gson-mapped error body with a message and a numeric code.
 */
package com.gartebex.sdk.mediation.gartebex

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Error(

    @SerializedName("message")
    val message: String,

    @SerializedName("code")
    val code: Int
)
