/*
 * Holds HTML banner content, its size, and how URLs open.
 */
package com.gartebex.sdk.mediation.gartebex

data class BannerAd(
    val htmlContent: String,
    val width: Int,
    val height: Int,
    val openUrlInApp: Boolean
)
