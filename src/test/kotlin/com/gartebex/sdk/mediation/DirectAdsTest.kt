/*
 * Tests GarteBexAdapter's direct ads against a StandInServer that serves both the config and the
 * ads. start loads a config naming the server as garteBexEndPointUrl, installs its provider on
 * GarteBex and wires AdLogger to upload AD_VIEWABLE_IMPRESSION events as they happen. Each test
 * queues ad JSON with serve and loads through the adapter with AdapterTestSupport's callbacks. It
 * then checks the ad's assets, the events collected in t.events and the tracker paths the server
 * was pinged on. Full-screen formats are checked on the GarteBexFullscreenActivity built from the
 * intent the ad started. setUp also queues a banner for "unit-1" that several tests load.
 */
package com.gartebex.sdk.mediation

import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.View
import android.webkit.WebResourceRequest
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import com.gartebex.sdk.mediation.analytics.AnalyticsEngine
import com.gartebex.sdk.mediation.analytics.AnalyticsRestAdapterImpl
import com.gartebex.sdk.mediation.analytics.AnalyticsRestManagerImpl
import com.gartebex.sdk.mediation.analytics.db.AnalyticsDatabase
import com.gartebex.sdk.mediation.gartebex.GarteBexAdapter
import com.gartebex.sdk.mediation.gartebex.GarteBexBannerAdView
import com.gartebex.sdk.mediation.gartebex.GarteBexFullscreenActivity
import com.gartebex.sdk.mediation.gartebex.GarteBexInterstitialAdView
import com.gartebex.sdk.mediation.remote_config.db.RemoteConfigDatabase
import com.gartebex.standin.StandInServer
import androidx.media3.ui.PlayerView
import com.google.gson.JsonParser
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import javax.imageio.ImageIO
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.android.controller.ActivityController

/** The SDK maker's own network: ads asked of the ad server (the stand-in) and rendered by the SDK. */
@RunWith(RobolectricTestRunner::class)
class DirectAdsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test, so each test gets a fresh server, which
     * tearDown stops.
     */
    private val server = StandInServer()
    /**
     * Supplies the activity, the load configuration and callback, the recorded event strings and
     * the idle helpers used throughout.
     */
    private val t = AdapterTestSupport()
    /** Loads a config naming [endpoint] as the ad server, and logs viewability events at once. */
    private fun start(endpoint: String) {
        server.mainConfig = JsonParser.parseString("""
            {"id": "cfg", "updatedAt": 1, "config": {"placements": [], "adPartners": [],
             "garteBexEndPointUrl": "$endpoint", "loggingEndPointUrl": "${server.url}/events",
             "logging": {"isLogEnabled": true, "enabledAdEventTypes": ["AD_VIEWABLE_IMPRESSION"], "uploadImmediately": true}}}
        """).asJsonObject
        // Emptied before the fetch, so the provider reads only the config fetched here.
        thread { RemoteConfigDatabase.getDatabase(context)!!.clearAllTables() }.join()
        val remote = S3RemoteConfiguration()
        assertTrue(runBlocking { remote.fetch(context) })
        val provider = AdConfigurationProviderImpl(remote)
        // Set directly rather than through GarteBex.initialize, so the adapter reads this config,
        // including its ad-server endpoint.
        GarteBex.adConfigurationProvider = provider
        AnalyticsRestAdapterImpl.setLoggingEndpoint(provider.getAdConfiguration()!!.config.loggingEndPointUrl)
        AdLogger.analyticsEngine = AnalyticsEngine(context, AnalyticsRestManagerImpl(), provider)
    }

    private fun serve(json: String) {
        // Ads accumulate on the server for the whole test; each call adds one.
        server.ads += JsonParser.parseString(json).asJsonObject
    }

    private fun servePng() {
        // A real 4×4 RGB PNG, so image loads for main_image and end cards have something
        // decodable.
        server.files["/image.png"] = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it)
        }.toByteArray()
    }

    /**
     * Walks the view tree depth first, each parent before its children, so find returns the first
     * view of the type in that order.
     */
    private fun views(view: View): Sequence<View> =
        sequenceOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    private inline fun <reified V : View> find(view: View): V? = views(view).filterIsInstance<V>().firstOrNull()

    /** Runs [show] as the host does and builds the full-screen screen it starts. */
    private fun screenOf(show: () -> Unit): ActivityController<GarteBexFullscreenActivity> {
        show()
        // nextStartedActivity is the intent the show call started; setup runs the activity through
        // create, start and resume so its views exist.
        return Robolectric.buildActivity(GarteBexFullscreenActivity::class.java, shadowOf(context).nextStartedActivity).setup()
    }

    /**
     * Reading nextStartedActivity also removes that intent, so each call sees the next started
     * activity and gives null when none started.
     */
    private fun opened() = shadowOf(context).nextStartedActivity?.dataString

    @Before
    fun setUp() {
        System.setProperty("gartebex.configServer", server.url)
        AnalyticsDatabase.db = null
        // The endpoint keeps a trailing slash; ad requests then go to paths such as /v1/rapi.
        start("${server.url}/")
        // Gives UrlOpener the test activity to open destination URLs from.
        UrlOpener.initialize(t.activity)
        serve("""
            {"ecpm": 2.0, "cur": "USD", "ttl": 60, "ad_type": "banner", "adunit_id": "unit-1",
             "html": "<p>direct banner</p>", "dest_url": "https://example.com/landing",
             "tracking": {"impression": ["${server.url}/track/imp"], "click": ["${server.url}/track/click"]}}
        """)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("gartebex.configServer")
    }

    @Test
    fun bannerIsAskedOfTheAdServerAndReportsItsEvents() {
        GarteBexAdapter().loadBannerAd(t.configuration(SDK.GARTEBEX), t.loadCallback)
        val banner = t.loadedWithin() as MediationBannerAd
        // The last /v1/rapi request carries the query built from t.configuration's defaults:
        // placement "home", unit "unit-1", slot type banner and a 320×50 size.
        val request = server.requests.last { it.startsWith("/v1/rapi") }
        listOf("placement_id=home", "adunit_id=unit-1", "adslot_type=banner", "width=320", "height=50").forEach {
            assertTrue(request, it in request)
        }
        // Attached twice: the impression, its tracker and the payment (ecpm / 1000) come once.
        t.activity.setContentView(banner.view!!)
        // Waits for the impression tracker before detaching, so the second attach cannot be
        // counted as the first.
        t.idle { server.trackerPings.isNotEmpty() }
        t.activity.setContentView(FrameLayout(t.activity))
        t.activity.setContentView(banner.view!!)
        t.idle()
        val webView = shadowOf((banner.view as GarteBexBannerAdView).webView!!)
        // The banner's HTML reaches the WebView base64-encoded; the decoded data ends with the
        // creative, after whatever the SDK puts in front of it.
        assertTrue(String(Base64.decode(webView.lastLoadData.data, Base64.DEFAULT)).endsWith("<p>direct banner</p>"))

        // A tap in the creative is a click: the tracker, and the destination opened.
        webView.webViewClient.shouldOverrideUrlLoading(null, request("https://example.com/landing"))
        t.idle { server.trackerPings.size >= 2 }
        // "paid 0.002" is ecpm 2.0 / 1000; the second attach added no second impression or
        // payment.
        assertEquals(listOf("loaded", "impression", "paid 0.002 GARTEBEX", "click"), t.events)
        assertEquals(listOf("/track/imp", "/track/click"), server.trackerPings)
        assertEquals("https://example.com/landing", opened())
    }

    /**
     * A main-frame GET with a user gesture and no redirect, the shape of a tap-driven navigation.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun nativeAdCarriesItsAssetsAndRecordsOneImpressionAndTheClick() {
        serve("""
            {"ecpm": 1.0, "cur": "USD", "ttl": 60, "ad_type": "native", "title": "Direct title", "body": "Body",
             "cta": "Open", "dest_url": "https://example.com/landing",
             "tracking": {"impression": ["${server.url}/track/native-imp"], "click": ["${server.url}/track/native-click"]}}
        """)
        GarteBexAdapter().loadNativeAd(t.configuration(SDK.GARTEBEX), t.loadCallback)
        val native = t.loadedWithin() as MediationNativeAd
        assertEquals("Direct title", native.headLine)
        // The SDK's native ads leave impressions and clicks to the host's view, which records them.
        native.recordImpression()
        // The second call must not add a second impression or tracker ping.
        native.recordImpression()
        native.recordClicks()
        t.idle { server.trackerPings.size >= 2 }
        assertEquals(listOf("loaded", "impression", "click"), t.events.filterNot { it.startsWith("paid") })
        // Trackers are sent concurrently, so they may arrive in either order.
        assertEquals(listOf("/track/native-click", "/track/native-imp"), server.trackerPings.sorted())
        // Attached, detached and attached again, its media view holds one image.
        val media = native.mediaView as ViewGroup
        repeat(2) { t.activity.setContentView(media); t.activity.setContentView(FrameLayout(t.activity)) }
        assertEquals(1, media.childCount)
    }

    @Test
    fun urlThatNoAppOpensShowsAMessageInsteadOfCrashing() {
        // With checkActivities on, Robolectric fails startActivity for intents no activity
        // resolves, so UrlOpener meets the case of no app to open the URL.
        shadowOf(context).checkActivities(true)
        UrlOpener.openUrl("https://example.com/landing", useCustomTabs = true)
        // The failure is expected to become a toast, not an exception out of openUrl.
        assertEquals("Unable to open activity", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun customFormatAdGivesItsAssetsAndOpensItsDestination() {
        servePng()
        serve("""
            {"ecpm": 1.0, "ttl": 60, "ad_type": "native_custom", "title": "Custom title", "cta": "Install",
             "main_image": "${server.url}/image.png", "dest_url": "https://example.com/custom",
             "custom_native": {"id": "format-1", "custom_fields": [{"key": "Rating", "value": "4.5"}]},
             "tracking": {"click": ["${server.url}/track/custom-click"]}}
        """)
        GarteBexAdapter().loadNativeCustomFormatAd(t.configuration(SDK.GARTEBEX), t.loadCallback)
        val ad = t.loadedWithin() as MediationNativeCustomFormatAd
        // Custom fields are read by their own key, built-in assets by names such as
        // "Call-To-Action"; "Logo" gives null because the served JSON has no logo.
        assertEquals("4.5", ad.getText("Rating"))
        assertEquals("Install", ad.getText("Call-To-Action"))
        assertNotNull(ad.getImage("Main Image"))
        assertNull(ad.getImage("Logo"))

        // A click on the "Headline" asset counts as the ad's click: its tracker is pinged and
        // dest_url is opened.
        ad.performClick("Headline")
        t.idle { server.trackerPings.isNotEmpty() }
        // No impression is expected, since none was recorded.
        assertEquals(listOf("loaded", "click"), t.events)
        assertEquals(listOf("/track/custom-click"), server.trackerPings)
        assertEquals("https://example.com/custom", opened())
    }

    @Test
    fun nativeRewardAdCarriesItsReward() {
        serve("""
            {"ecpm": 1.0, "ttl": 60, "ad_type": "native_reward", "title": "Watch", "has_reward": true,
             "reward": {"type": "coins", "amount": 5}}
        """)
        GarteBexAdapter().loadNativeRewardAd(t.configuration(SDK.GARTEBEX), t.loadCallback)
        val ad = t.loadedWithin() as MediationNativeRewardAd
        assertEquals("Watch", ad.headLine)
        assertTrue(ad.hasReward)
        assertEquals(5, ad.reward!!["amount"].asInt)
    }

    @Test
    fun unifiedAdHoldsTheKindServed() {
        // Three unified ads, each tagged with the ad unit that a load below asks for.
        serve("""{"adslot_type": "unified", "adunit_id": "u-banner", "ad_type": "banner", "ecpm": 1.0, "ttl": 60, "html": "<p>u</p>"}""")
        serve("""{"adslot_type": "unified", "adunit_id": "u-native", "ad_type": "native", "ecpm": 1.0, "ttl": 60, "title": "Native"}""")
        serve("""{"adslot_type": "unified", "adunit_id": "u-custom", "ad_type": "native_custom", "ecpm": 1.0, "ttl": 60,
                  "title": "Custom", "custom_native": {"id": "format-1"}}""")
        fun load(unit: String): MediationUnifiedAd {
            // Cleared so loadedWithin sees only the ad of this load, not the previous one.
            t.loaded = null
            GarteBexAdapter().loadUnifiedAd(t.configuration(SDK.GARTEBEX, adUnitId = unit), t.loadCallback)
            return t.loadedWithin() as MediationUnifiedAd
        }
        val banner = load("u-banner")
        assertNotNull(banner.bannerAd!!.view)
        assertNull(banner.nativeAd)
        val native = load("u-native")
        assertEquals("Native", native.nativeAd!!.headLine)
        assertNull(native.bannerAd)
        assertEquals("Custom", load("u-custom").nativeCustomFormatAd!!.getText("Headline"))
    }

    @Test
    fun noFillIsCode3AndAnUnreachableServer510() {
        // No queued ad is for "unit-2", so the server has nothing to fill; loadedWithin returns
        // after the failure callback.
        GarteBexAdapter().loadBannerAd(t.configuration(SDK.GARTEBEX, adUnitId = "unit-2"), t.loadCallback)
        t.loadedWithin()
        // The ad server's client follows the endpoint of the config as loaded.
        val down = StandInServer()
        start("${down.url}/")
        // The config now names a server that is stopped before the load, so the request cannot
        // connect and fails with 510.
        down.stop()
        GarteBexAdapter().loadBannerAd(t.configuration(SDK.GARTEBEX), t.loadCallback)
        t.idle { t.events.size == 2 }
        assertEquals(listOf("load failure 3", "load failure 510"), t.events)
    }

    @Test
    fun viewabilityPingsTheViewTrackersAfterTheVisibleTimeAndEndsOnceOnFailure() {
        serve("""
            {"ecpm": 1.0, "ttl": 60, "ad_type": "native", "title": "Seen",
             "tracking": {"view_impression": ["${server.url}/track/view"]}}
        """)
        // Loads a fresh native ad and starts viewability tracking on the given view.
        fun tracked(view: View) = t.run {
            loaded = null
            GarteBexAdapter().loadNativeAd(configuration(SDK.GARTEBEX), loadCallback)
            (loadedWithin() as MediationNativeAd).also { (it as ViewabilityTrackableAd).startViewabilityTracking(view) }
        }
        fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // The container is attached to the activity; its 0×0 child serves as the zero-size target.
        val shown = FrameLayout(t.activity).apply { addView(View(t.activity), 0, 0) }
        t.activity.setContentView(shown)
        t.showWindow()

        tracked(shown)
        // No ping after 900 ms and one after 1,100 ms, so the visible time must be over 900 ms and
        // at most 1,100 ms.
        advance(900)
        assertEquals(emptyList<String>(), server.trackerPings)
        advance(200)
        t.idle { server.trackerPings.isNotEmpty() }
        assertEquals(listOf("/track/view"), server.trackerPings)

        // Failures: detached, zero size until the timeout, destroyed before the visible time.
        tracked(View(t.activity))
        tracked(shown.getChildAt(0))
        // 31 s of main-looper time lets the detached and zero-size trackings reach their timeout.
        advance(31_000)
        tracked(shown).destroy()
        advance(31_000)
        // Each tracking ends with one AD_VIEWABLE_IMPRESSION event uploaded on its own; the 200 ms
        // lets any late batch arrive before they are read.
        t.idle { server.eventBatches.size >= 4 }
        Thread.sleep(200)
        val fired = server.eventBatches.map { it.single().asJsonObject["targeting"].asJsonObject["view_tracking_fired"].asString }
        // Sorted, so upload order does not matter: one tracking fired and three did not.
        assertEquals(listOf("false", "false", "false", "true"), fired.sorted())
        // Still one view ping: none of the failed trackings pinged.
        assertEquals(listOf("/track/view"), server.trackerPings)
    }

    @Test
    fun interstitialOpensItsScreenWithTheHtmlAndReportsImpressionAndClose() {
        serve("""
            {"ecpm": 3.0, "cur": "USD", "ttl": 60, "ad_type": "interstitial", "html": "<p>full screen</p>",
             "ad_render_config": {"type": "html"}, "tracking": {"impression": ["${server.url}/track/full-imp"]}}
        """)
        GarteBexAdapter().loadInterstitialAd(t.configuration(SDK.GARTEBEX), t.loadCallback)
        val screen = screenOf { (t.loadedWithin() as MediationInterstitialAd).showAd(t.activity) }
        val root = screen.get().window.decorView
        // The interstitial's HTML is loaded with a base URL as given, unlike the banner's base64
        // data.
        assertEquals("<p>full screen</p>", shadowOf(find<WebView>(root)).lastLoadDataWithBaseURL.data)
        t.idle { server.trackerPings.isNotEmpty() }
        // The first Button in the screen is its close button; pressing it must finish the
        // activity.
        find<Button>(root)!!.performClick()
        assertTrue(screen.get().isFinishing)
        // Running the screen through pause, stop and destroy is what produces the "closed" event.
        screen.pause().stop().destroy()
        // "paid 0.003" is ecpm 3.0 / 1000.
        assertEquals(listOf("loaded", "opened", "impression", "paid 0.003 GARTEBEX", "closed"), t.events)
        assertEquals(listOf("/track/full-imp"), server.trackerPings)
    }

    @Test
    fun rewardedAdGrantsItsRewardWhenClosedAfterItsImpression() {
        serve("""{"ecpm": 1.0, "ttl": 60, "ad_type": "rewarded", "html": "<p>reward</p>", "reward": {"amount": 10}}""")
        GarteBexAdapter().loadRewardedAd(t.configuration(SDK.GARTEBEX), t.loadCallback)
        val screen = screenOf { (t.loadedWithin() as MediationRewardedAd).showAd(t.activity) }
        t.idle { "impression" in t.events }
        screen.pause().stop().destroy()
        // The reward, amount 10, comes after the impression and before "complete" and "closed".
        assertEquals(listOf("loaded", "start", "impression", "reward 10", "complete", "closed"), t.events.filterNot { it.startsWith("paid") })
    }

    @Test
    fun imageRenderTypeLoadsItsImage() {
        servePng()
        serve("""
            {"ecpm": 1.0, "ttl": 60, "ad_type": "interstitial", "main_image": "${server.url}/image.png",
             "html": "<p>not shown</p>", "ad_render_config": {"type": "static_image"}}
        """)
        GarteBexAdapter().loadInterstitialAd(t.configuration(SDK.GARTEBEX), t.loadCallback)
        val screen = screenOf { (t.loadedWithin() as MediationInterstitialAd).showAd(t.activity) }
        val image = find<ImageView>(screen.get().window.decorView)!!
        t.idle { image.drawable != null }
        assertNotNull(image.drawable)
        // With render type static_image the HTML is ignored and no WebView is created.
        assertNull(find<WebView>(screen.get().window.decorView))
    }

    @Test
    fun videoRenderTypePlaysThenShowsItsEndCardAndClosesAfterItsTime() {
        servePng()
        // Closing is delayed 30 s, yet the end card's auto_close_time of 2 s closes the screen
        // first.
        serve("""
            {"ecpm": 1.0, "ttl": 60, "ad_type": "interstitial", "vast_tag": "${server.url}/vast.xml", "close_after_seconds": 30,
             "ad_render_config": {"type": "video", "end_card": {"enabled": true, "type": "image",
               "resource_url": "${server.url}/image.png", "auto_close_time": 2}}}
        """)
        GarteBexAdapter().loadInterstitialAd(t.configuration(SDK.GARTEBEX), t.loadCallback)
        val screen = screenOf { (t.loadedWithin() as MediationInterstitialAd).showAd(t.activity) }
        val adView = find<GarteBexInterstitialAdView>(screen.get().window.decorView)!!
        val close = find<Button>(screen.get().window.decorView)!!
        // The video render type puts a PlayerView inside the ad view.
        assertNotNull(find<PlayerView>(adView))

        // The ad completes: the close button shows before its delay, the end card's image is loaded
        // over the video.
        t.idle { (find<ImageView>(adView.getChildAt(adView.childCount - 1)))?.drawable != null }
        // Visible though the 30 s close delay has not passed, because the ad completed.
        assertEquals(View.VISIBLE, close.visibility)
        assertTrue(!screen.get().isFinishing)
        // Two seconds of main-looper time reach the end card's auto_close_time, so the screen must
        // be finishing afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(screen.get().isFinishing)
    }

    @Test
    fun carouselsHoldOneAdPerAdServed() {
        // Two banners and three natives are queued, each tagged with its carousel slot type.
        repeat(2) { serve("""{"adslot_type": "carousel_banner", "ad_type": "banner", "ecpm": 1.0, "ttl": 60, "html": "<p>$it</p>"}""") }
        repeat(3) { serve("""{"adslot_type": "carousel_native", "ad_type": "native", "ecpm": 1.0, "ttl": 60, "title": "Card $it"}""") }
        GarteBexAdapter().loadCarouselBannerAd(t.configuration(SDK.GARTEBEX), t.loadCallback)
        assertEquals(2, (t.loadedWithin() as MediationCarouselBannerAd).ads.size)
        // Cleared so loadedWithin waits for the native carousel rather than returning the banner
        // one.
        t.loaded = null
        GarteBexAdapter().loadCarouselNativeAd(t.configuration(SDK.GARTEBEX), t.loadCallback)
        // The cards keep the order in which the ads were queued.
        assertEquals(listOf("Card 0", "Card 1", "Card 2"), (t.loadedWithin() as MediationCarouselNativeAd).ads.map { it.headLine })
    }
}
