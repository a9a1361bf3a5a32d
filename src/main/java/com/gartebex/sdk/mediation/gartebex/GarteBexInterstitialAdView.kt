/*
 * A full-screen black FrameLayout that shows one interstitial ad as a VAST video player, an HTML
 * page in a WebView, or an image loaded with Glide. renderAd picks the format from the config's
 * type and falls back through renderAdContent, which tries video, then HTML, then image. A video
 * error releases the player and renders again with video disallowed; a finished video can put an
 * end card on top. Clicks in every format notify the listener and open a URL through UrlOpener,
 * using the openUrlInApp flag copied from the ad at render time. Attaching to a window starts
 * viewability tracking and reports the impression once, while detaching destroys the WebView, the
 * player and the end card.
 */
package com.gartebex.sdk.mediation.gartebex

import android.content.Context
import android.graphics.Color
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.google.android.gms.ads.MobileAds
import com.gartebex.sdk.mediation.UrlOpener
import java.util.Locale

class GarteBexInterstitialAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Every call site uses a safe call, so events raised before setListener are dropped.
     */
    private var listener: GarteBexInterstitialViewListener? = null

    /**
     * Not assigned in this class: the video error path renders again from it, and trackImpression
     * does nothing while it is null.
     */
    internal var ad: Ad? = null
    /**
     * Read by the video path for the mute setting, the end card and the fallback render, apart
     * from the config passed to renderAd.
     */
    internal var renderConfig: AdRenderConfig? = null
    private var webView: WebView? = null
    private var videoPlayer: GarteBexVideoPlayerView? = null
    private var videoActive = false
    /**
     * Makes onAdImpression fire at most once per view instance; detaching does not reset it.
     */
    private var impressionRecorded = false
    private var endCardLayout: FrameLayout? = null
    /**
     * Target for image and video clicks, for end card clicks with no clickUrl of their own, and
     * for WebView navigations whose request carries no URL.
     */
    internal var fallbackClickUrl: String? = null
    private var openUrlInApp: Boolean = false
    private val cookieManager: CookieManager = CookieManager.getInstance()
    /**
     * Once the tracker's callback sets this, startViewabilityTracking creates no new tracker, so
     * attaching the view again does not measure again.
     */
    private var viewabilityThresholdReached = false
    private var viewabilityTracker: AdViewabilityTracker? = null
    private var viewabilityConfig: ViewabilityConfig? = null

    init {
        // The black background shows around letterboxed video and around end card images scaled
        // with FIT_CENTER.
        setBackgroundColor(Color.BLACK)
    }

    internal fun setListener(listener: GarteBexInterstitialViewListener) {
        this.listener = listener
    }

    internal fun setViewabilityConfig(config: ViewabilityConfig) {
        viewabilityConfig = config
    }

    /**
     * Renders [ad] according to the type declared in [config], falling back to any other
     * available content.
     *
     * @return `true` if content was rendered, `false` if nothing could be rendered.
     */
    internal fun renderAd(ad: Ad, config: AdRenderConfig?, allowVideo: Boolean): Boolean {
        // Locale.ROOT keeps the case folding independent of the device locale, so "VIDEO" or
        // "Html" still match their branches.
        val declaredType = config?.type?.lowercase(Locale.ROOT)
        openUrlInApp = ad.openUrlInApp
        // Each branch tries its declared format first, then hands off to renderAdContent; for
        // example, type "static" with no mainImage but a vastTag, and allowVideo true, ends up
        // playing video.
        return when (declaredType) {
            "video" -> {
                val tag = ad.vastTag
                if (allowVideo && !tag.isNullOrBlank()) {
                    renderVideo(ad = ad)
                    true
                } else {
                    renderAdContent(ad = ad, allowVideo = allowVideo)
                }
            }

            "playable", "html" -> {
                val html = ad.html
                // Only null is checked here, unlike renderAdContent, which also skips blank HTML.
                if (html != null) {
                    webView = createBaseWebView().also { browser ->
                        browser.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                        val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                            gravity = Gravity.CENTER
                        }
                        addView(browser, lp)
                    }
                    true
                } else {
                    renderAdContent(ad = ad, allowVideo = allowVideo)
                }
            }

            "static_image", "static" -> {
                val image = ad.mainImage
                if (image != null) {
                    loadImage(image)
                    true
                } else {
                    renderAdContent(ad = ad, allowVideo = allowVideo)
                }
            }

            else -> renderAdContent(ad = ad, allowVideo = allowVideo)
        }
    }

    /**
     * Displays the given end card, replacing any previous one.
     */
    private fun showEndCard(config: EndCardConfig) {
        // Removing the old card first keeps at most one end card in the view.
        removeEndCard()
        // With no resource URL the method returns, and by then the previous card is already gone.
        val resource = config.resourceUrl ?: return
        val container = FrameLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.BLACK)
        }
        // Any type other than the two image kinds, null included, loads the resource as a page in
        // a WebView.
        when (config.type?.lowercase(Locale.ROOT)) {
            "static_image", "image" -> {
                val imageView = ImageView(context).apply {
                    layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    isLongClickable = false
                    setOnLongClickListener { true }
                    isHapticFeedbackEnabled = false
                }
                Glide.with(context.applicationContext)
                    .load(resource)
                    .into(imageView)
                container.addView(imageView)
            }

            else -> {
                val end = createBaseWebView()
                end.loadUrl(resource)
                container.addView(end)
            }
        }
        container.setOnClickListener { view ->
            onEndCardClick(config, view)
        }
        endCardLayout = container
        // Added last, so the card is drawn above the video player it follows.
        addView(container)
    }

    private fun onEndCardClick(config: EndCardConfig, @Suppress("UNUSED_PARAMETER") view: View) {
        listener?.onAdClicked()
        // The end card's own clickUrl wins; if it and fallbackClickUrl are both null, UrlOpener
        // receives null.
        val destination = config.clickUrl ?: fallbackClickUrl
        UrlOpener.openUrl(destination, openUrlInApp)
    }

    /**
     * Removes the currently displayed end card if present, destroying its WebView if it has one.
     */
    private fun removeEndCard() {
        endCardLayout?.let { existing ->
            (existing.parent as? ViewGroup)?.removeView(existing)
            (existing.getChildAt(0) as? WebView)?.destroy()
        }
        endCardLayout = null
    }

    /**
     * Tries video (only when allowed and the tag is non-blank), then non-blank HTML, then a
     * non-blank image; returning false leaves the view empty.
     */
    private fun renderAdContent(ad: Ad, allowVideo: Boolean): Boolean {
        val tag = ad.vastTag
        if (allowVideo && !tag.isNullOrBlank()) {
            renderVideo(ad = ad)
            return true
        }

        ad.html?.takeIf { it.isNotBlank() }?.let { html ->
            webView = createBaseWebView().also { browser ->
                browser.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                val lp = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT).apply {
                    gravity = Gravity.CENTER
                }
                addView(browser, lp)
            }
            return true
        }

        ad.mainImage?.takeIf { it.isNotBlank() }?.let { image ->
            loadImage(image)
            return true
        }

        return false
    }

    private fun loadImage(imageUrl: String) {
        val imageView = ImageView(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            adjustViewBounds = true
            // CENTER_CROP fills the whole screen and may trim the edges, unlike the FIT_CENTER
            // used for end card images.
            scaleType = ImageView.ScaleType.CENTER_CROP
            isLongClickable = false
            setOnLongClickListener { true }
            isHapticFeedbackEnabled = false
            setOnClickListener { onImageClick(it) }
        }
        addView(imageView)
        Glide.with(context.applicationContext)
            .load(imageUrl)
            .into(imageView)
    }

    private fun renderVideo(ad: Ad) {
        // A null tag adds no player; callers reach this only after checking that the tag is not
        // blank.
        val vastTag = ad.vastTag ?: return
        videoActive = true
        val player = GarteBexVideoPlayerView(context)
        player.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        player.setListener(object : GarteBexVideoPlayerView.Listener {
            override fun onVideoStart() {
                listener?.onVideoStarted()
            }

            override fun onVideoCompleted() {
                listener?.onVideoCompleted()
                val config = renderConfig?.endCard
                val endCardUrl = config?.resourceUrl
                // An end card needs a config that is present and enabled and has a non-blank
                // resource URL; a missing autoCloseTime is reported as 0.
                if (config != null && config.enabled && !endCardUrl.isNullOrBlank()) {
                    showEndCard(config)
                    listener?.onEndCardDisplayed(config.autoCloseTime ?: 0)
                }
            }

            override fun onVideoError(error: Throwable) {
                // The failed player is removed and freed before rendering again, so it cannot stay
                // on screen under the new content.
                releaseVideo()
                this@GarteBexInterstitialAdView.ad?.let { currentAd ->
                    if (!renderAd(ad = currentAd, config = renderConfig, allowVideo = false)) {
                        visibility = View.INVISIBLE
                    }
                }
            }

            override fun onAdClicked() {
                listener?.onAdClicked()
            }
        })
        player.setOnClickListener { onVideoClick(it) }
        // With no UI config, playback starts with sound.
        val muted = renderConfig?.uiConfig?.muteOnStart ?: false
        player.setMutedOnStart(muted)
        player.setVideoSource(vastTag)
        // Kept so that releaseVideo, on error or detach, can free the player.
        videoPlayer = player
        addView(player)
    }

    /**
     * Shared by ad HTML and end card pages, so both get the same settings, cookie handling and
     * click interception.
     */
    private fun createBaseWebView(): WebView {
        val browser = WebView(context)
        browser.layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT
        )
        browser.isVerticalScrollBarEnabled = false
        browser.isHorizontalScrollBarEnabled = false
        browser.overScrollMode = OVER_SCROLL_NEVER
        browser.settings.javaScriptEnabled = true
        browser.settings.domStorageEnabled = true
        browser.settings.cacheMode = WebSettings.LOAD_DEFAULT
        browser.settings.mediaPlaybackRequiresUserGesture = false
        browser.settings.setSupportZoom(false)
        browser.settings.builtInZoomControls = false
        browser.settings.displayZoomControls = false
        // These calls change the process-wide CookieManager: cookies in general, and third-party
        // cookies for this WebView.
        cookieManager.setAcceptThirdPartyCookies(browser, true)
        cookieManager.acceptThirdPartyCookies(browser)
        cookieManager.setAcceptCookie(true)

        // Registers the WebView with the Google Mobile Ads SDK.
        MobileAds.registerWebView(browser)

        browser.isLongClickable = false
        browser.setOnLongClickListener { true }

        browser.isHapticFeedbackEnabled = false
        // Returning true for ACTION_MOVE consumes drags, so the page does not scroll, while down
        // and up events still reach it as taps.
        browser.setOnTouchListener { _, event ->
            event?.action == MotionEvent.ACTION_MOVE
        }

        browser.webViewClient = object : WebViewClient() {
            // Any navigation the page starts, whether tapped or scripted, counts as a click and
            // opens through UrlOpener; returning true keeps the WebView itself on the ad page.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                val target = request?.url?.toString() ?: fallbackClickUrl
                listener?.onAdClicked()
                UrlOpener.openUrl(target, openUrlInApp)
                return true
            }
        }

        return browser
    }

    private fun onImageClick(@Suppress("UNUSED_PARAMETER") view: View) {
        listener?.onAdClicked()
        UrlOpener.openUrl(fallbackClickUrl, openUrlInApp)
    }

    private fun onVideoClick(@Suppress("UNUSED_PARAMETER") view: View) {
        listener?.onAdClicked()
        UrlOpener.openUrl(fallbackClickUrl, openUrlInApp)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Viewability tracking starts before the impression check, so both begin at the same
        // attach.
        startViewabilityTracking()
        trackImpression()
    }

    override fun onDetachedFromWindow() {
        // A tracker still running at detach ends with this reason; once the threshold is reached,
        // the tracker's callback has already cleared it.
        viewabilityTracker?.finish("detached_before_threshold")
        viewabilityTracker = null
        super.onDetachedFromWindow()
        viewabilityTracker?.finish("destroyed_before_threshold")
        viewabilityTracker = null
        webView?.let { browser ->
            (browser.parent as? ViewGroup)?.removeView(browser)
            browser.stopLoading()
            // Loading about:blank stops the ad page's scripts and media before the WebView is
            // destroyed.
            browser.loadUrl("about:blank")
            browser.clearHistory()
            browser.removeAllViews()
            browser.destroy()
        }
        webView = null
        releaseVideo()
        removeEndCard()
        videoActive = false
    }

    private fun trackImpression() {
        if (impressionRecorded || ad == null) return
        // isShown needs this view and all its ancestors to be visible; until then the check is
        // posted again and repeats on later main-thread passes.
        if (isAttachedToWindow && isShown) {
            impressionRecorded = true
            listener?.onAdImpression()
        } else {
            post { checkImpressionDeferred() }
        }
    }

    private fun checkImpressionDeferred() {
        trackImpression()
    }

    private fun releaseVideo() {
        videoPlayer?.let { player ->
            (player.parent as? ViewGroup)?.removeView(player)
            // The player listener is removed before the ExoPlayer is released, so teardown raises
            // no playback callbacks; the flags are reset as well.
            player.adsLoader.setPlayer(null)
            player.adsLoader.release()
            player.exoPlayer.removeListener(player.playerListener)
            player.exoPlayer.release()
            player.playerView.setPlayer(null)
            player.currentSource = null
            player.hasStarted = false
            player.hasCompleted = false
        }
        videoPlayer = null
    }

    private fun startViewabilityTracking() {
        val config = viewabilityConfig ?: return
        // Allows at most one tracker at a time, and none once the threshold has been reached.
        if (viewabilityTracker != null || viewabilityThresholdReached) return
        viewabilityTracker = AdViewabilityTracker(
            view = this,
            config = config,
        ) {
            // Runs when the threshold is met, which blocks any further tracking and drops the
            // tracker.
            viewabilityThresholdReached = true
            viewabilityTracker = null
        }.also { tracker ->
            // Start measuring right away unless the tracker has already finished.
            if (!tracker.finished) {
                // uptimeMillis does not count deep sleep, so time spent with the device asleep is
                // not measured as visible.
                tracker.startTime = SystemClock.uptimeMillis()
                tracker.checkVisibility()
            }
        }
    }
}
