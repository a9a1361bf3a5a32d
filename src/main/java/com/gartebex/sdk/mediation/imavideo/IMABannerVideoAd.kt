/*
 * Shows a banner-sized video player that plays content and keeps requesting IMA ad breaks over it,
 * reporting results to the mediation layer. loadAd builds the view tree and then starts an
 * ExoPlayer whose media item carries an ad tag; the first IMA LOADED event reports load success,
 * while an ad or player error before that reports failure and tears the ad down. A 500 ms tick on
 * the main looper requests a new ad break each time content has advanced 3 s since the last
 * request, and resumes content when an ad has started but is no longer playing. The tick, the IMA
 * event and error listeners and resumeContent share the adStarted, adPlaying, pendingResume,
 * adShown, loaded and playbackEnded flags; resumeContent clears them and releases the ads loader,
 * so the next break builds a new one. destroy can run more than once without effect after the
 * first call, and it also runs when the container is detached from its window.
 */
package com.gartebex.sdk.mediation.imavideo

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Space
import android.widget.TextView

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.ima.ImaAdsLoader
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.gartebex.sdk.mediation.AdError
import com.gartebex.sdk.mediation.AdLogger
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.EventType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.MediationAdLoadCallback
import com.gartebex.sdk.mediation.MediationBannerVideoAd
import com.gartebex.sdk.mediation.MediationCallback
import com.gartebex.sdk.mediation.PreferenceStore
import com.gartebex.sdk.mediation.PreferenceStoreImpl
import com.gartebex.sdk.mediation.SDK

/**
 * IMA banner video ad: plays a content video in a banner-sized view and
 * periodically requests IMA ads over it.
 */
internal class IMABannerVideoAd internal constructor(
    private val configuration: MediationAdConfiguration,
    private val loadCallback: MediationAdLoadCallback<MediationBannerVideoAd, MediationCallback>,
    private val customContentUrl: String?,
    private val cacheContent: Boolean,
    private var muted: Boolean,
    preferenceStore: PreferenceStoreImpl?,
) : MediationBannerVideoAd {

    /**
     * Held as the interface type; when null, the mute choice is never persisted.
     */
    private val preferenceStore: PreferenceStore? = preferenceStore
    private val context: Context = configuration.context
    /**
     * Last fallback for the content URL, used only when customContentUrl and
     * configuration.contentUrl are both null.
     */
    private val defaultContentUrl = "https://dsp-media.brightloop.example/brightloop_promotion.mp4"

    private var player: ExoPlayer? = null
    /**
     * resumeContent releases and nulls this after each ad break; startPlayback creates it, and
     * requestAdBreak creates it again when it is null.
     */
    private var adsLoader: ImaAdsLoader? = null
    private var rootLayout: FrameLayout? = null
    /**
     * Assigned in createVideoContainer; startPlayback and requestAdBreak dereference it with !!,
     * so the view tree must exist before playback starts.
     */
    private var playerView: PlayerView? = null
    private var playPauseButton: ImageButton? = null
    private var muteButton: ImageButton? = null

    /**
     * True between IMA STARTED or RESUMED and PAUSED or COMPLETED; while it is false, the overlay
     * listener strips views added to the overlay.
     */
    private var adPlaying = false
    /**
     * Set on STARTED and cleared only by resumeContent; the tick and the delayed resume tasks use
     * it to decide whether content still needs resuming.
     */
    private var adStarted = false
    private var playbackEnded = false
    /**
     * Never cleared once an ad has started; it decides whether ad errors resume content and
     * whether requestAdBreak pauses content first.
     */
    private var adShown = false
    /**
     * True from requestAdBreak until LOADED, an ad error or resumeContent; while set, the tick
     * neither requests another break nor forces content to resume.
     */
    private var pendingResume = false
    /**
     * Ensures success is reported at most once and that failures are reported only before it.
     */
    private var loaded = false
    private var destroyed = false
    /**
     * Delayed resume posted on COMPLETED, kept so resumeContent and destroy can cancel it.
     */
    private var pendingTask: Runnable? = null
    /**
     * Minimum content progress, in player position milliseconds, between two ad requests.
     */
    private val adIntervalMs = 3_000L
    /**
     * Content position at the last ad request; it starts at 0, so the first request happens once
     * content reaches 3000 ms.
     */
    private var lastAdPosition = 0L
    /**
     * Runs the 500 ms scheduler tick; it is nulled when playback ends or on destroy, which stops
     * the tick because the tick reposts itself through this field.
     */
    private var schedulerHandler: Handler? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private var hideControlsRunnable: Runnable? = null

    private val attachListener = object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}
        override fun onViewDetachedFromWindow(v: View) {
            // Detaching the banner from its window releases everything; the flag check avoids
            // calling destroy again after an explicit destroy.
            if (!destroyed) destroy()
        }
    }

    // ── Mediation callback ────────────────────────────────────────────────────────

    override var mediationCallback: MediationCallback? = null

    // ── BannerVideoAd implementation ──────────────────────────────────────────────

    override val view: View? get() = rootLayout

    /**
     * Success is not reported here; it waits for the IMA LOADED event in handleAdEvent. Any
     * exception while building the views or the player is reported as error 1004.
     */
    internal fun loadAd() {
        try {
            // The current time in milliseconds becomes the correlator parameter of the ad tag;
            // requestAdBreak builds a new one for each break.
            val correlator = System.currentTimeMillis()
            val adTagUri = Uri.parse(buildAdTagUrl(correlator))
            rootLayout = createPlayerContainer()
            rootLayout?.addView(
                LinearLayout(context).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                    // The info bar goes on top and the video area below it, where a weight of 1
                    // gives the video area the remaining height.
                    addView(createInfoBar())
                    addView(createVideoContainer())
                }
            )
            // Must come after createVideoContainer, which assigns the playerView that
            // startPlayback passes to the ad insertion components.
            startPlayback(adTagUri)
        } catch (e: Exception) {
            loadCallback.onFailure(
                AdError(
                    errorCode = 1004,
                    errorMessage = "Failed to load in-banner video ad: ${e.message}"
                )
            )
        }
    }

    override fun destroy() {
        // Returns early on repeat calls, since destroy can be reached from the detach listener,
        // from load failures and from the host.
        if (destroyed) return
        destroyed = true
        // Cancels a resume still pending from a COMPLETED event.
        pendingTask?.let { mainHandler.removeCallbacks(it); pendingTask = null }
        rootLayout?.removeOnAttachStateChangeListener(attachListener)
        schedulerHandler?.removeCallbacksAndMessages(null)
        schedulerHandler = null
        // The loader and the player are released and their fields nulled, so later callbacks such
        // as resumeContent and the tick find nothing to act on.
        adsLoader?.release()
        adsLoader = null
        player?.release()
        player = null
        playerView?.player = null
        // Unhooks the hierarchy listener so views added afterwards no longer post removal work.
        playerView?.overlayFrameLayout?.setOnHierarchyChangeListener(null)
        playerView?.overlayFrameLayout?.let { overlay ->
            overlay.removeAllViews()
            overlay.visibility = View.GONE
        }
        // Cancels the pending auto-hide of the controls.
        hideControlsRunnable?.let { mainHandler.removeCallbacks(it) }
        rootLayout = null
        playerView = null
        playPauseButton = null
        muteButton = null
    }

    /**
     * Both pause and resume do nothing after destroy, because player is null by then.
     */
    override fun pause() {
        player?.pause()
    }

    override fun resume() {
        player?.play()
    }

    override val adType: AdType get() = AdType.BANNER_VIDEO

    override val sdk: SDK get() = SDK.IMA

    override val eCPM: Double? get() = configuration.eCPM

    override val ttl: Long get() = configuration.ttl

    // ── Private helpers ───────────────────────────────────────────────────────────

    private fun createPlayerContainer(): FrameLayout {
        return FrameLayout(context).apply {
            // Only the first configured size is used, with 300x250 dp when none is given; dpToPx
            // truncates, so 250 dp at density 2.625 gives 656 px.
            val size = configuration.adSize?.firstOrNull()
            val widthPx = dpToPx(context, size?.width ?: 300)
            val heightPx = dpToPx(context, size?.height ?: 250)
            layoutParams = FrameLayout.LayoutParams(widthPx, heightPx).apply {
                gravity = Gravity.CENTER
            }
            setBackgroundColor(Color.BLACK)
            // Hooks up the listener that destroys the ad on detach.
            addOnAttachStateChangeListener(attachListener)
        }
    }

    private fun createInfoBar(): LinearLayout {
        return LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            // Padding is in raw pixels, not dp.
            setPadding(8, 8, 8, 8)
            setBackgroundColor(Color.parseColor("#88000000"))

            addView(
                TextView(context).apply {
                    text = "Advertisement"
                    setTextColor(Color.parseColor("#88FFFFFF"))
                    textSize = 12f
                }
            )

            addView(
                Space(context).apply {
                    // Zero width with a weight of 1 pushes the second label to the right edge.
                    layoutParams = LinearLayout.LayoutParams(0, 0, 1f)
                }
            )

            addView(
                TextView(context).apply {
                    text = "Powered by BRIGHTLOOP"
                    setTextColor(Color.parseColor("#88FFFFFF"))
                    textSize = 12f
                }
            )
        }
    }

    private fun createVideoContainer(): FrameLayout {
        return FrameLayout(context).apply {
            // Zero height with a weight of 1 fills whatever height the info bar leaves.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f)

            playerView = PlayerView(context).apply {
                layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
                // The built-in controller is off; tapping the view shows the custom buttons below
                // instead.
                useController = false
                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                setOnClickListener { showControls() }
            }
            // Hide anything IMA adds to the overlay while no ad is playing
            playerView?.overlayFrameLayout?.let { overlay ->
                overlay.setOnHierarchyChangeListener(
                    object : android.view.ViewGroup.OnHierarchyChangeListener {
                        override fun onChildViewAdded(parent: View?, child: View?) {
                            // adPlaying is checked when the child is added. Removal and hiding are
                            // posted rather than done inside the parent's addView call; STARTED
                            // later sets the overlay visible again.
                            if (!adPlaying && parent != null) {
                                parent.post {
                                    if (parent is android.view.ViewGroup) {
                                        parent.removeView(child)
                                    }
                                    parent.visibility = View.GONE
                                }
                            }
                        }

                        override fun onChildViewRemoved(parent: View?, child: View?) {}
                    }
                )
            }

            playPauseButton = ImageButton(context).apply {
                setImageResource(android.R.drawable.ic_media_pause)
                setBackgroundColor(Color.TRANSPARENT)
                layoutParams = FrameLayout.LayoutParams(dpToPx(context, 48), dpToPx(context, 48)).apply {
                    gravity = Gravity.CENTER
                }
                // Stays hidden until showControls runs.
                setVisibility(View.GONE)
                setOnClickListener {
                    // The icon is not changed here; onIsPlayingChanged swaps it when the player
                    // state flips.
                    player?.let { if (it.isPlaying) it.pause() else it.play() }
                    showControls()
                }
            }

            muteButton = ImageButton(context).apply {
                setBackgroundColor(Color.TRANSPARENT)
                layoutParams = FrameLayout.LayoutParams(dpToPx(context, 32), dpToPx(context, 32)).apply {
                    gravity = Gravity.BOTTOM or Gravity.START
                    setMargins(dpToPx(context, 8), 0, 0, dpToPx(context, 8))
                }
                setVisibility(View.GONE)
                setOnClickListener {
                    // Only this user tap persists the choice; startPlayback and requestAdBreak
                    // reapply the state without saving.
                    setMuted(!muted, persist = true)
                    showControls()
                }
            }
            // Sets the initial icon and description from the constructor's muted value.
            updateMuteButton()

            addView(playerView)
            addView(playPauseButton)
            addView(muteButton)
        }
    }

    private fun showControls() {
        // Cancels the previous hide, so each tap restarts the 3 s window.
        hideControlsRunnable?.let { mainHandler.removeCallbacks(it) }

        // Fades in only when the buttons are hidden, so repeated taps just extend the timer.
        if (playPauseButton?.visibility != View.VISIBLE) {
            val fadeIn = AlphaAnimation(0f, 1f).apply { duration = 200 }
            playPauseButton?.apply { visibility = View.VISIBLE; startAnimation(fadeIn) }
            muteButton?.apply { visibility = View.VISIBLE; startAnimation(fadeIn) }
        }

        hideControlsRunnable = Runnable {
            if (playPauseButton?.visibility == View.VISIBLE) {
                val fadeOut = AlphaAnimation(1f, 0f).apply { duration = 200 }
                playPauseButton?.apply { startAnimation(fadeOut); visibility = View.GONE }
                muteButton?.apply { startAnimation(fadeOut); visibility = View.GONE }
            }
        }
        // Hides both buttons 3000 ms after the last tap.
        mainHandler.postDelayed(hideControlsRunnable!!, 3000)
    }

    private fun createAdsLoader(): ImaAdsLoader {
        return ImaAdsLoader.Builder(context)
            .setAdErrorListener { errorEvent ->
                val adError = errorEvent.error
                // An error ends the pending request, which lets the tick schedule another break
                // after 3 s more content.
                pendingResume = false
                // Once any ad has played, an error only returns to content. Before that, the
                // overlay is cleared, and if success was never reported the ad destroys itself and
                // passes on IMA's error code and message.
                if (adShown) {
                    resumeContent()
                } else {
                    playerView?.overlayFrameLayout?.let { overlay ->
                        overlay.removeAllViews()
                        overlay.visibility = View.GONE
                    }
                    if (!loaded) {
                        // destroy runs before the failure callback, so the host is told of a
                        // failure for an ad that is already released.
                        destroy()
                        loadCallback.onFailure(
                            AdError(
                                errorCode = adError.errorCodeNumber,
                                errorMessage = adError.message
                            )
                        )
                    }
                }
            }
            .setAdEventListener { adEvent -> handleAdEvent(adEvent) }
            .setImaSdkSettings(ImaSdkFactory.getInstance().createImaSdkSettings())
            .build()
    }

    private fun startPlayback(adTagUri: Uri) {
        adsLoader = createAdsLoader()

        // The content URL is chosen in this order: customContentUrl, then
        // configuration.contentUrl, then the default; with cacheContent set, it goes through
        // VideoContentCache.resolveVideoUri.
        val videoUri = if (cacheContent) {
            VideoContentCache.resolveVideoUri(
                context,
                customContentUrl ?: configuration.contentUrl ?: defaultContentUrl
            )
        } else {
            Uri.parse(customContentUrl ?: configuration.contentUrl ?: defaultContentUrl)
        }

        val mediaItem = MediaItem.Builder()
            .setUri(videoUri)
            .setAdsConfiguration(
                MediaItem.AdsConfiguration.Builder(adTagUri).build()
            )
            .build()

        // The provider lambda reads the adsLoader field each time it is invoked, rather than
        // capturing the loader that exists now.
        val mediaSourceFactory = DefaultMediaSourceFactory(
            DefaultDataSource.Factory(context)
        ).setLocalAdInsertionComponents({ adsLoader }, playerView!!)

        val exoPlayer = ExoPlayer.Builder(context)
            .setMediaSourceFactory(mediaSourceFactory)
            .build()
        player = exoPlayer
        // Applies the constructor's mute state to the new player without persisting it.
        setMuted(muted, false)
        exoPlayer.apply {
            setMediaItem(mediaItem)
            playWhenReady = true
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(state: Int) {
                    // Once content ends, the scheduler stops for good: no more breaks are
                    // requested, and resumeContent no longer restarts playback.
                    if (state == Player.STATE_ENDED) {
                        playbackEnded = true
                        schedulerHandler?.removeCallbacksAndMessages(null)
                        schedulerHandler = null
                    }
                }

                override fun onVolumeChanged(volume: Float) {
                    // Keeps muted in step with the player volume, whichever path changed it.
                    muted = volume <= 0f
                    updateMuteButton()
                }

                override fun onPlayerError(error: PlaybackException) {
                    // Failure is reported only before load success, and the failed ad is released
                    // since no host will. After that, a player error just returns to content.
                    if (!loaded) {
                        loadCallback.onFailure(
                            AdError(
                                errorCode = 1005,
                                errorMessage = "IMA banner video failed: ${error.message}"
                            )
                        )
                        destroy()
                    }
                    // Also runs after destroy, where it only clears flags, because the loader and
                    // player fields are already null.
                    resumeContent()
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    playPauseButton?.setImageResource(
                        if (isPlaying) android.R.drawable.ic_media_pause
                        else android.R.drawable.ic_media_play
                    )
                }
            })
            prepare()
        }

        playerView?.player = player
        // The player is attached to the view and the loader only after prepare has been called.
        adsLoader?.setPlayer(player)

        // Creates the scheduler handler only if there is none yet.
        if (schedulerHandler == null) {
            schedulerHandler = Handler(Looper.getMainLooper())
        }
        val schedulerTick = object : Runnable {
            override fun run() {
                val currentPosition = player?.currentPosition ?: 0L
                // Uses content position: with lastAdPosition 3200 and position 6100 the gap is
                // 2900, below the interval, so no request is made until position 6200.
                val timeSinceLastAd = currentPosition - lastAdPosition

                val currentPlayer = player
                // Fallback resume, for when an ad has started, no new request is pending and the
                // player is not in an ad, such as when end events did not already resume content.
                if (adStarted && !pendingResume && currentPlayer != null && !currentPlayer.isPlayingAd) {
                    resumeContent()
                }

                val currentPlayerForCheck = player
                if (
                    !playbackEnded &&
                    !adStarted && !pendingResume &&
                    currentPlayerForCheck != null &&
                    !currentPlayerForCheck.isPlayingAd &&
                    timeSinceLastAd >= adIntervalMs
                ) {
                    // Recorded before the request, so the next request needs another 3 s of
                    // content.
                    lastAdPosition = currentPosition
                    requestAdBreak()
                }
                // Reposts itself through the field, so nulling schedulerHandler ends the loop.
                schedulerHandler?.postDelayed(this, 500)
            }
        }
        schedulerHandler?.postDelayed(schedulerTick, 500)
    }

    private fun handleAdEvent(adEvent: AdEvent) {
        // Every IMA event is logged with its type name before it is handled.
        AdLogger.logEvent(
            reqId = configuration.reqId,
            eventType = EventType.VIDEO_EVENT,
            adType = AdType.BANNER_VIDEO,
            placementId = configuration.placement.id,
            adUnitId = configuration.adUnitId,
            sdk = SDK.IMA,
            extraParams = mapOf("video_event_type" to adEvent.type.name)
        )
        when (adEvent.type) {
            AdEvent.AdEventType.LOADED -> {
                // The first LOADED reports success and keeps the callback the host returns; LOADED
                // events from later breaks only clear pendingResume.
                if (!loaded) {
                    loaded = true
                    mediationCallback = loadCallback.onSuccess(this@IMABannerVideoAd)
                }
                pendingResume = false
            }

            AdEvent.AdEventType.STARTED -> {
                adPlaying = true
                adStarted = true
                adShown = true
                // Shows the overlay for the ad, undoing the GONE set by the hierarchy listener or
                // by resumeContent.
                playerView?.overlayFrameLayout?.visibility = View.VISIBLE
                // An impression is reported on each STARTED, so once per started ad across all
                // breaks.
                mediationCallback?.onAdImpression()
            }

            AdEvent.AdEventType.CLICKED -> {
                mediationCallback?.onAdClicked()
            }

            AdEvent.AdEventType.PAUSED -> {
                adPlaying = false
            }

            AdEvent.AdEventType.RESUMED -> {
                adPlaying = true
            }

            AdEvent.AdEventType.COMPLETED -> {
                adPlaying = false
                // Content resumes on the next main-loop pass and again after 500 ms; whichever
                // runs first clears adStarted, so the other does nothing.
                mainHandler.post {
                    if (!destroyed && adStarted) resumeContent()
                }
                scheduleContentResume()
            }

            AdEvent.AdEventType.SKIPPED,
            AdEvent.AdEventType.CONTENT_RESUME_REQUESTED,
            AdEvent.AdEventType.AD_BREAK_ENDED,
            AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                resumeContent()
            }

            AdEvent.AdEventType.TAPPED,
            AdEvent.AdEventType.AD_BREAK_STARTED,
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED,
            AdEvent.AdEventType.AD_PROGRESS,
            AdEvent.AdEventType.SKIPPABLE_STATE_CHANGED -> {}
            else -> {}
        }
    }

    private fun resumeContent() {
        pendingTask?.let {
            mainHandler.removeCallbacks(it)
            pendingTask = null
        }
        pendingResume = false
        adPlaying = false
        adStarted = false

        playerView?.overlayFrameLayout?.let { overlay ->
            overlay.removeAllViews()
            overlay.visibility = View.GONE
        }

        // The loader is detached and released after every break, and the next requestAdBreak
        // builds a new one.
        adsLoader?.setPlayer(null)
        adsLoader?.release()
        adsLoader = null

        val currentPlayer = player
        // Content restarts only if it has not ended and the player still exists.
        if (!playbackEnded && currentPlayer != null) {
            currentPlayer.playWhenReady = true
        }
    }

    private fun requestAdBreak() {
        // Returns without a request when there is no player; the position is saved so playback can
        // seek back after the media source is replaced.
        val savedPos = player?.currentPosition ?: return
        val wasShown = adShown
        // Blocks further requests and forced resumes from the tick until LOADED, an ad error or
        // resumeContent clears it.
        pendingResume = true
        // Before any ad has been shown, content keeps running while the request loads; after that,
        // it is paused first.
        if (wasShown) player?.pause()

        val correlator = System.currentTimeMillis()
        val adTagUri = Uri.parse(buildAdTagUrl(correlator))
        val videoUri = if (cacheContent) {
            VideoContentCache.resolveVideoUri(
                context,
                customContentUrl ?: configuration.contentUrl ?: defaultContentUrl
            )
        } else {
            Uri.parse(customContentUrl ?: configuration.contentUrl ?: defaultContentUrl)
        }

        // Reuses the loader if the previous break never reached resumeContent.
        if (adsLoader == null) adsLoader = createAdsLoader()

        val mediaItem = MediaItem.Builder()
            .setUri(videoUri)
            .setAdsConfiguration(MediaItem.AdsConfiguration.Builder(adTagUri).build())
            .build()

        val mediaSourceFactory = DefaultMediaSourceFactory(
            DefaultDataSource.Factory(context)
        ).setLocalAdInsertionComponents({ adsLoader }, playerView!!)

        player?.apply {
            // Replacing the media source loads the new ad tag; seekTo after prepare restores the
            // saved content position, for example 6200 ms.
            setMediaSource(mediaSourceFactory.createMediaSource(mediaItem))
            setMuted(muted, false)
            playWhenReady = true
            prepare()
            seekTo(savedPos)
        }
        adsLoader?.setPlayer(player)
    }

    private fun buildAdTagUrl(correlator: Long): String {
        val adUnit = configuration.adUnitId
        val adSlot = configuration.adSlot
        val minAdDuration = configuration.minAdDuration
        val maxAdDuration = configuration.maxAdDuration
        val sz = "640x480"
        // The mute flag is followed by further fixed parameters, and all of them are inserted
        // after vpmute=.
        val vpmute = (if (muted) "1" else "0") + "&unviewed_position_start=1&impl=s&correlator=$correlator"

        val tag = "https://pubads.g.doubleclick.net/gampad/ads" +
            "?iu=$adUnit/$adSlot" +
            "&description_url=https%3A%2F%2Fbrightloop.example" +
            "&tfcd=0&npa=0&sz=$sz" +
            "&min_ad_duration=$minAdDuration&max_ad_duration=$maxAdDuration" +
            "&ad_type=video&gdfp_req=1&output=vast&env=vp&vpmute=$vpmute"

        // Extras are trimmed, then one leading ? and then one leading & are removed, and blank
        // extras are dropped; for example " ?&foo=1" becomes "foo=1" and is appended as "&foo=1".
        val extras = configuration.extras?.trim()?.removePrefix("?")?.removePrefix("&")
            ?.takeIf { it.isNotBlank() }

        return if (extras != null) "$tag&$extras" else tag
    }

    private fun scheduleContentResume() {
        pendingTask?.let {
            mainHandler.removeCallbacks(it)
            pendingTask = null
        }
        // Posts nothing when there is no player or after destroy.
        if (player != null && !destroyed) {
            val task = Runnable {
                pendingTask = null
                // Skips the resume if an earlier resume already cleared adStarted.
                if (!destroyed && adStarted) {
                    resumeContent()
                }
            }
            pendingTask = task
            mainHandler.postDelayed(task, 500)
        }
    }

    private fun setMuted(muted: Boolean, persist: Boolean) {
        this.muted = muted
        // Muting sets the volume to 0; unmuting sets it to full volume 1.
        player?.volume = if (muted) 0f else 1f
        updateMuteButton()
        if (persist) {
            // Stored under a fixed key, only when persist is true.
            preferenceStore?.putBoolean("imaBannerVideoMute", muted)
        }
    }

    private fun updateMuteButton() {
        muteButton?.setImageResource(
            if (muted) android.R.drawable.ic_lock_silent_mode else android.R.drawable.ic_lock_silent_mode_off
        )
        muteButton?.contentDescription = if (muted) "Unmute ad" else "Mute ad"
    }

    companion object {
        /**
         * The result is truncated toward zero, not rounded.
         */
        private fun dpToPx(context: Context, dp: Int): Int =
            (dp * context.resources.displayMetrics.density).toInt()

        private const val MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT
        private const val WRAP_CONTENT = ViewGroup.LayoutParams.WRAP_CONTENT
    }
}
