/*
 * Loads and plays a VAST video ad through the Media3 IMA extension. loadAd builds the ad tag URL,
 * a PlayerView, an ImaAdsLoader and an ExoPlayer whose one media item carries both the content
 * video and the ad tag, then prepares it paused. IMA ad events are logged and turned into
 * MediationVideoCallback calls, and the LOADED event reports success to loadCallback and keeps the
 * callback it returns. showAd must come after loadAd to attach the view and start playback, and
 * destroy releases the loader and player. Setup, IMA and player errors all end in
 * loadCallback.onFailure.
 */
package com.gartebex.sdk.mediation.imavideo

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.annotation.OptIn
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdLogger
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.EventType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationVideoAd
import com.gartebex.sdk.mediation.MediationVideoCallback
import com.gartebex.sdk.mediation.SDK
import com.gartebex.sdk.mediation.MediationCallback

/**
 * One instance serves one ad: loadAd fills the nullable fields below, showAd and destroy act on
 * whatever loadAd left in them.
 */
@OptIn(UnstableApi::class)
class IMAVideoAd(
    private val configuration: MediationAdConfiguration,
    private val loadCallback: MediationAdLoadCallback<MediationVideoAd, MediationCallback>,
) : MediationVideoAd {

    override val adType: AdType = AdType.VIDEO
    override val sdk: SDK = SDK.IMA
    override val ttl: Long = configuration.ttl
    /**
     * Stays null until IMA sends LOADED, so earlier ad events are only logged; every forwarding
     * call uses a safe call for this reason.
     */
    override var mediationCallback: MediationVideoCallback? = null

    private val context = configuration.context
    private var player: ExoPlayer? = null
    private var imaAdsLoader: ImaAdsLoader? = null
    private var playerView: PlayerView? = null
    /**
     * Holds the parsed VAST ad tag from buildVastUrl, not the content video, and becomes the ad
     * tag of the media item.
     */
    private var contentUri: Uri? = null

    /**
     * A failure here can reach loadCallback.onFailure by three routes: a thrown setup exception,
     * an IMA ad error, or a player error, the first and last both with code 1001.
     */
    fun loadAd() {
        try {
            // Build the VAST ad tag URL
            contentUri = Uri.parse(buildVastUrl())

            // Create PlayerView
            playerView = PlayerView(context)

            // Create IMA AdsLoader
            imaAdsLoader = ImaAdsLoader.Builder(context)
                .setAdErrorListener { event ->
                    loadCallback.onFailure(
                        AdError(
                            event.error.errorCodeNumber,
                            event.error.message
                        )
                    )
                }
                .setAdEventListener { event ->
                    AdLogger.logEvent(
                        reqId = configuration.reqId,
                        eventType = EventType.VIDEO_EVENT,
                        adType = adType,
                        placementId = configuration.placement.id,
                        adUnitId = configuration.adUnitId,
                        sdk = sdk,
                        extraParams = mapOf(
                            "video_event_type" to event.type.name
                        )
                    )
                    when (event.type) {
                        AdEvent.AdEventType.LOADED -> {
                            // If onSuccess returns something other than a MediationVideoCallback,
                            // the cast yields null and all later events are logged but not
                            // forwarded.
                            mediationCallback = loadCallback.onSuccess(this) as? MediationVideoCallback
                        }

                        // Start and impression are reported together, so an impression counts once
                        // playback of the ad begins.
                        AdEvent.AdEventType.STARTED -> {
                            mediationCallback?.onVideoStarted()
                            mediationCallback?.onAdImpression()
                        }
                        AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> {
                            mediationCallback?.onContentPauseRequested()
                        }

                        AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> {
                            mediationCallback?.onContentResumeRequested()
                        }

                        AdEvent.AdEventType.CLICKED -> {
                            mediationCallback?.onAdClicked()
                        }

                        AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                            mediationCallback?.onAllAdsCompleted()
                        }
                        AdEvent.AdEventType.COMPLETED -> {
                            mediationCallback?.onVideoCompleted()
                        }
                        AdEvent.AdEventType.PAUSED -> {
                            mediationCallback?.onVideoPaused()
                        }
                        AdEvent.AdEventType.SKIPPABLE_STATE_CHANGED -> {
                            mediationCallback?.onSkippableStateChanged()
                        }
                        AdEvent.AdEventType.SKIPPED -> {
                            mediationCallback?.onVideoSkipped()
                        }
                        else -> {
                        }
                    }
                }
                .setImaSdkSettings(
                    ImaSdkFactory.getInstance().createImaSdkSettings()
                )
                .build()

            // Create Data Source Factory
            val dataSourceFactory = DefaultDataSource.Factory(context)
            // The provider lambda reads imaAdsLoader when the factory asks for it, and playerView
            // serves as the view for ad overlays; both were assigned above, so the non-null
            // assertion holds.
            val mediaSourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
                .setLocalAdInsertionComponents({ imaAdsLoader }, playerView!!)

            // Build media item for content playback, with a default video if none is configured
            val contentUrlToUse = configuration.contentUrl
                ?: "https://storage.example/public-assets/content_720p.mp4"
            // With no configured content URL the built-in default video is used, so the ads always
            // have content to attach to.
            val mediaItem = MediaItem.Builder()
                .setUri(Uri.parse(contentUrlToUse))
                .build()

            // buildUpon keeps the content URI and adds the ad tag, which makes the IMA loader
            // insert ads into this content item.
            val adsConfiguration = mediaItem.buildUpon()
                .setAdsConfiguration(
                    MediaItem.AdsConfiguration.Builder(contentUri!!)
                        .build()
                )
                .build()

            // Prepare Audio Attributes
            val audioAttributes = AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
                .build()

            // Initialize ExoPlayer
            player = ExoPlayer.Builder(context)
                .setMediaSourceFactory(mediaSourceFactory)
                .setRenderersFactory(
                    DefaultRenderersFactory(context)
                        .setEnableDecoderFallback(true)
                )
                .build()
                .also { exoPlayer ->
                    exoPlayer.setAudioAttributes(audioAttributes, true)
                    // The loader has to know the player before the media item is set and prepared,
                    // so this call must stay ahead of the next two.
                    imaAdsLoader?.setPlayer(exoPlayer)
                    exoPlayer.setMediaItem(adsConfiguration)
                    exoPlayer.prepare()
                    // Preparing loads the ad request and buffers, but nothing plays until showAd
                    // sets this back to true.
                    exoPlayer.playWhenReady = false
                }

            // Add content player listener
            (player as Player).addListener(object : Player.Listener {
                // Reports playback errors through loadCallback with code 1001 at any time,
                // including after a successful load, where the load's bridge ignores it.
                override fun onPlayerError(error: PlaybackException) {
                    loadCallback.onFailure(
                        AdError(
                            1001,
                            "Error loading ad: ${error.message}"
                        )
                    )
                }

            })

            // Rendering is wired up here, but the view is not in any layout until showAd adds it.
            playerView?.player = player
        } catch (e: Exception) {
            loadCallback.onFailure(
                AdError(
                    1001,
                    "Error loading ad: ${e.message}"
                )
            )
        }
    }

    /**
     * The player view is laid over the content of the given activity the first time the ad is
     * shown. If loadAd never built a player, this call does nothing.
     */
    override fun showAd(context: Context) {
        try {
            // The parent check keeps a repeated showAd from adding the view twice; a context that
            // is not an Activity leaves the view detached while playback still starts.
            playerView?.let { view ->
                if (view.parent == null) {
                    (context as? Activity)?.addContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                }
            }
            playerView?.visibility = View.VISIBLE  // Ensure visibility is on
            player?.playWhenReady = true
            player?.play()

        } catch (e: Exception) {
            // Show failures go through loadCallback with code 1003, not through mediationCallback.
            loadCallback.onFailure(AdError(1003, "Failed to show ad: ${e.message}"))
        }
    }

    /**
     * The loader is released before the player, then the view is unbound from the player and taken
     * out of its parent layout.
     */
    override fun destroy() {
        imaAdsLoader?.release()
        player?.release()
        playerView?.player = null
        (playerView?.parent as? ViewGroup)?.removeView(playerView)
        playerView = null
    }

    /**
     * Only the first entry of adSize is used; if adSize is null or empty, both sides print as the
     * text null, giving sz=nullxnull, while a 640 by 480 entry gives sz=640x480. For adUnitId
     * /123/video and adSlot preroll, iu becomes /123/video/preroll. All values are inserted
     * without URL encoding, and correlator is left empty.
     */
    fun buildVastUrl(): String {
        val adUnitId = configuration.adUnitId
        val adSlot = configuration.adSlot
        val adSize = configuration.adSize?.firstOrNull()?.width
        val adSizeHeight = configuration.adSize?.firstOrNull()?.height
        val minAdDuration = configuration.minAdDuration
        val maxAdDuration = configuration.maxAdDuration
        return "https://pubads.g.doubleclick.net/gampad/ads?iu=$adUnitId/$adSlot&description_url=https%3A%2F%2Fpublisher.example&tfcd=0&npa=0&sz=${adSize}x${adSizeHeight}&min_ad_duration=${minAdDuration}&max_ad_duration=${maxAdDuration}&gdfp_req=1&output=vast&env=vp&unviewed_position_start=1&impl=s&correlator="
    }
}
