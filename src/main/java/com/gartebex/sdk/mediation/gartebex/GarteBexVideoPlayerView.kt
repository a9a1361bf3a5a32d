/*
 * Wraps a media3 PlayerView and ExoPlayer with an IMA ads loader. setVideoSource connects the
 * player to the view and the loader, builds a media source whose ad insertion uses that loader,
 * and starts playback. IMA ad events, IMA errors and player errors all go to the single listener
 * set by setListener. hasStarted and hasCompleted limit start and completion to one report each
 * for the life of the view.
 */
package com.gartebex.sdk.mediation.gartebex

import android.content.Context
import android.net.Uri
import android.widget.FrameLayout
import androidx.annotation.OptIn
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.google.ads.interactivemedia.v3.api.AdEvent

/**
 * Plays a direct full-screen ad's VAST tag through IMA on media3, and reports the ad's start,
 * completion, errors and clicks to its [Listener].
 */
@OptIn(UnstableApi::class)
class GarteBexVideoPlayerView(context: Context) : FrameLayout(context) {
    interface Listener {
        fun onVideoStart()
        fun onVideoCompleted()
        fun onVideoError(error: Throwable)
        fun onAdClicked()
    }

    private var listener: Listener? = null
    var currentSource: String? = null
    var hasStarted = false
    var hasCompleted = false

    val playerView: PlayerView = PlayerView(context).also { addView(it) }
    val exoPlayer: ExoPlayer = ExoPlayer.Builder(context).build()
    val adsLoader: ImaAdsLoader = ImaAdsLoader.Builder(context)
        .setAdEventListener { event ->
            when (event.type) {
                // IMA may report STARTED more than once; only the first report reaches the
                // listener.
                AdEvent.AdEventType.STARTED -> if (!hasStarted) {
                    hasStarted = true
                    listener?.onVideoStart()
                }
                AdEvent.AdEventType.COMPLETED -> if (!hasCompleted) {
                    hasCompleted = true
                    listener?.onVideoCompleted()
                }
                // Clicks are not guarded, so every click is forwarded.
                AdEvent.AdEventType.CLICKED -> listener?.onAdClicked()
                else -> {}
            }
        }
        .setAdErrorListener { event -> listener?.onVideoError(event.error) }
        .build()
    val playerListener: Player.Listener = object : Player.Listener {
        override fun onPlayerError(error: PlaybackException) {
            listener?.onVideoError(error)
        }
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun setMutedOnStart(muted: Boolean) {
        // Volume is either 0 or 1, with no level in between.
        exoPlayer.volume = if (muted) 0f else 1f
    }

    /**
     * Plays the ad of [vastTag]; the tag is also the player's content, which the ad precedes.
     */
    fun setVideoSource(vastTag: String) {
        currentSource = vastTag
        playerView.player = exoPlayer
        adsLoader.setPlayer(exoPlayer)
        exoPlayer.addListener(playerListener)
        val mediaSourceFactory = DefaultMediaSourceFactory(DefaultDataSource.Factory(context))
            .setLocalAdInsertionComponents({ adsLoader }, playerView)
        val item = MediaItem.Builder()
            .setUri(vastTag)
            .setAdsConfiguration(MediaItem.AdsConfiguration.Builder(Uri.parse(vastTag)).build())
            .build()
        exoPlayer.setMediaSource(mediaSourceFactory.createMediaSource(item))
        exoPlayer.prepare()
        // Playback starts as soon as prepare finishes, without a separate play call.
        exoPlayer.playWhenReady = true
    }
}
