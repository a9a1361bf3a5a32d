package com.gartebex.sdk.mediation

import androidx.annotation.Keep

/**
 * SDK configuration for initialization
 */
@Keep
data class MediationConfiguration(
    /**
     * Initialization ID passed for initialization
     */
    val id: String,
    var isInitialized: Boolean? = false,
    /**
     * Integration version of the SDK
     */
    val integrationVersion: String?,
    /**
     * Identifies whether the adapter class was loaded by custom adapter
     */
    val fromCustomAdapter: Boolean,

    /**
     * Content rating
     */
    val contentRating: String? = null,

    /**
     * Content video URL
     */
    val contentVideoUrl: String? = null,

    /**
     * Flag indicates whether to cache the video or not.
     * By default the value will be false.
     */
    val cacheVideo: Boolean = false,
    /**
     * Flag indicates whether the banner video should be muted or not
     */
    val bannerVideoMute: Boolean = true,
)
