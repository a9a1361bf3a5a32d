/*
 * A FrameLayout that renders the banner's HTML in a WebView. Assigning bannerAd builds and
 * configures a WebView sized in dp, but content loads only when the view is attached to a window.
 * At that point the style block is injected, the HTML is loaded as base64, an impression is
 * reported and viewability tracking starts. Detaching ends the current tracker. Any navigation the
 * page requests is opened through UrlOpener and reported to the listener as a click.
 */
package com.gartebex.sdk.mediation.gartebex

import android.annotation.SuppressLint
import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Base64
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.google.android.gms.ads.MobileAds
import com.gartebex.sdk.mediation.UrlOpener
import kotlin.text.Regex
import kotlin.text.RegexOption

internal class GarteBexBannerAdView(
    context: Context,
    attrs: AttributeSet?,
    defStyleAttr: Int,
) : FrameLayout(context, attrs, defStyleAttr) {

    internal var webView: WebView? = null
    internal var listener: GarteBexBannerViewListener? = null
    private val cookieManager: CookieManager = CookieManager.getInstance()
    /**
     * Each non-null assignment creates a fresh WebView and replaces the reference. A null
     * assignment only clears the field and leaves any existing WebView untouched.
     */
    internal var bannerAd: BannerAd? = null
        @SuppressLint("SetJavaScriptEnabled")
        set(value) {
            field = value
            if (value == null) return

            // Converts dp to pixels for the current density. For example, a width of 320 at
            // density 2.0 gives 640 px.
            val contentWidth =
                TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, value.width.toFloat(), context.resources.displayMetrics)
                    .toInt()
            // Reads the field that was just assigned, so this equals value.height.
            val contentHeight =
                TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, bannerAd?.height?.toFloat() ?: 0f, context.resources.displayMetrics)
                    .toInt()

            val webView = WebView(context)
            this.webView = webView
            webView.layoutParams =
                LayoutParams(
                    contentWidth,
                    contentHeight,
                ).apply { gravity = Gravity.CENTER }

            webView.isVerticalScrollBarEnabled = false
            webView.isHorizontalScrollBarEnabled = false
            webView.overScrollMode = OVER_SCROLL_NEVER

            val mobileAdWebViewSettings: WebSettings? = webView.settings
            mobileAdWebViewSettings?.javaScriptEnabled = true
            mobileAdWebViewSettings?.domStorageEnabled = true

            mobileAdWebViewSettings?.cacheMode = WebSettings.LOAD_DEFAULT

            // Lets creative media autoplay without a tap.
            mobileAdWebViewSettings?.mediaPlaybackRequiresUserGesture = false
            mobileAdWebViewSettings?.setSupportZoom(false)
            mobileAdWebViewSettings?.builtInZoomControls = false
            mobileAdWebViewSettings?.displayZoomControls = false

            // Disable long-press and haptic feedback, and consume drag moves on the ad.
            webView.isLongClickable = false
            webView.setOnLongClickListener { true } // Suppress long-press context menu
            webView.isHapticFeedbackEnabled = false
            // Returning true only for ACTION_MOVE consumes drags so the page cannot scroll. All
            // other actions return false and still reach the page as taps.
            webView.setOnTouchListener { _, event -> event?.action == MotionEvent.ACTION_MOVE }

            // set the cookies for the web view
            cookieManager.setAcceptThirdPartyCookies(webView, true)
            cookieManager.acceptThirdPartyCookies(webView)
            cookieManager.setAcceptCookie(true)

            // Register the WebView with the Mobile Ads SDK
            MobileAds.registerWebView(webView)

            webView.webViewClient =
                object : WebViewClient() {
                    // Called for any navigation the page requests, not only taps. Returning true
                    // keeps the WebView itself from navigating.
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?,
                    ): Boolean {
                        // The URL is opened only when bannerAd is set, but the click is reported
                        // either way.
                        bannerAd?.let {
                            request?.url?.toString()?.let { url ->
                                UrlOpener.openUrl(url, it.openUrlInApp)
                            }
                        }
                        listener?.onAdClicked()
                        return true
                    }
                }
        }

    /** Constructor used by the mediation adapter. */
    constructor(context: Context) : this(context, null, 0)

    // ── Viewability ──────────────────────────────────────────────────────

    internal var viewabilityConfig: ViewabilityConfig? = null
    /**
     * Null when tracking has not started, has completed, or the view was detached.
     */
    internal var viewabilityTracker: AdViewabilityTracker? = null
    /**
     * Set once a tracker completes, so later attaches do not start another one.
     */
    private var viewabilityDone: Boolean = false

    /**
     * Inserts a `<style>` block right after the opening `<head>` tag,
     * or at the start of the HTML when there is no `<head>` tag.
     */
    private fun injectStyle(html: String): String {
        // The CSS hides tap highlights, the long-press callout and focus outlines.
        val inject =
            "<style>\n    * {\n        -webkit-tap-highlight-color: rgba(0, 0, 0, 0) !important;\n        -webkit-touch-callout: none;\n    }\n    a, area, button, img {\n        -webkit-tap-highlight-color: rgba(0, 0, 0, 0) !important;\n        outline: none !important;\n    }\n</style>"

        // The \b excludes tags such as <header>. For "<html><head lang=en><body>", range.last is
        // the index of the head tag's '>', and the style is inserted right after it.
        val headMatch = Regex("<head\\b[^>]*>", RegexOption.IGNORE_CASE).find(html)
        return if (headMatch != null) {
            val headTagEnd = headMatch.range.last
            html.replaceRange(headTagEnd + 1, headTagEnd + 1, inject)
        } else {
            inject + html
        }
    }

    /**
     * Runs on every attach: the WebView is re-added and its HTML reloaded, an impression is
     * reported (de-duplicated by the listener), super runs, and tracking starts.
     */
    override fun onAttachedToWindow() {
        webView?.let { wv ->
            // Detach WebView from any previous parent
            (wv.parent as? ViewGroup)?.removeView(wv)
            // Inject the style block and load the HTML as base64.
            val rawHtml = bannerAd?.htmlContent?.let { injectStyle(it) } ?: ""
            // Base64 keeps loadData from treating characters such as '#' and '%' in the markup
            // specially. Missing content becomes an empty page.
            val encodedHtml = Base64.encodeToString(rawHtml.toByteArray(), Base64.DEFAULT)
            wv.loadData(encodedHtml, "text/html", "base64")
            addView(wv)
        }
        listener?.onAdImpression()
        super.onAttachedToWindow()
        startViewabilityTracking()
    }

    /**
     * viewabilityDone stays false here, so a later attach can start a new tracker if the threshold
     * was never reached.
     */
    override fun onDetachedFromWindow() {
        viewabilityTracker?.finish("detached_before_threshold")
        viewabilityTracker = null
        super.onDetachedFromWindow()
    }

    /**
     * Does nothing without a config, while a tracker is running, or after one has completed. The
     * completion lambda marks tracking done and drops the tracker. The start time is set and the
     * first check run only if the tracker is not already finished after construction.
     */
    fun startViewabilityTracking() {
        val config = viewabilityConfig ?: return
        if (viewabilityTracker != null || viewabilityDone) return
        viewabilityTracker =
            AdViewabilityTracker(this, config) {
                viewabilityDone = true
                viewabilityTracker = null
            }.apply {
                if (!finished) {
                    startTime = SystemClock.uptimeMillis()
                    checkVisibility()
                }
            }
    }
}
