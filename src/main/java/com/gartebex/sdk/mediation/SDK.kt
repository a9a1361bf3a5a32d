/*
 * Names the ad sources with the JSON keys Gson maps to them; @Keep holds the constant names for
 * this reflection.
 */
package com.gartebex.sdk.mediation

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class SDK {
    @SerializedName("admob") ADMOB,
    @SerializedName("meta") META,
    @SerializedName("gam") GAM,
    @SerializedName("amazon") AMAZON,
    @SerializedName("amazon_direct") AMAZON_DIRECT,
    @SerializedName("gartebex") GARTEBEX,
    @SerializedName("gartebex_direct") GARTEBEX_DIRECT,
    /**
     * This constant accepts either of two keys when read.
     */
    @SerializedName(value = "headerBiddingAdapter", alternate = ["header_bidding"]) HEADER_BIDDING,
    @SerializedName("ima") IMA
}
