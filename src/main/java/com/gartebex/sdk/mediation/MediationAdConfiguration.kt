/*
 * Holds the parameters of one mediated ad request in a single value. The request id, placement,
 * SDK, context and ad unit id have no defaults, so callers must pass them. Every other setting
 * defaults to null, false or zero, so callers pass only what a network needs.
 */
package com.gartebex.sdk.mediation

import android.content.Context
import android.media.AudioManager
import android.view.ViewGroup
import androidx.annotation.Keep
import androidx.media3.ui.PlayerView
import com.gartebex.sdk.mediation.amazon.PricePoints

@Keep
data class MediationAdConfiguration(
    val reqId: String,
    val placement: Placement,
    val sdk_name: SDK?,
    val context: Context,
    val adUnitId: String,
    val adUnitIds: List<String>? = null,
    val adTargeting: Map<String, String>? = null,
    val adSlot: String? = null,
    val nativeCustomFormatId: List<String>? = null,
    val minAdDuration: Int? = null,
    val maxAdDuration: Int? = null,
    val extras: String? = null,
    val adSize: List<MediationAdSize>? = null,
    val publisherProvidedId: String? = null,
    val customTargetingValues: Map<String, List<String>>? = null,
    val pricePoints: List<PricePoints>? = null,
    val adaptiveAdWidth: Int? = null,
    val adaptiveType: String? = null,
    val adaptiveAdHeight: Int? = null,
    val ttl: Long = 0L,
    val mmPartner: String? = null,
    var isHeadersBinding: Boolean = false,
    val eCPM: Double? = null,
    var videoView: ViewGroup? = null,
    var playerView: PlayerView? = null,
    var audioManager: AudioManager? = null,
    var contentUrl: String? = null,
    val bannerRefreshInterval: Int? = null,
    var fromCustomAdapter: Boolean = false,
    val customClickEnabled: Boolean = false,
    val collapsiblePlacement: String? = null,
    val enableGamS2S: Boolean = false,
    val aspectRatio: String? = null
)
