/*
 * Tests IMAAdAdapter's video and banner-video formats, plus the content-video cache, under
 * Robolectric. A StandInServer serves the content file. Each adapter() call builds and initializes
 * a new adapter from a MediationConfiguration carrying the mute, cache and content URL settings.
 * loadCallback stores the loaded ad and returns a VideoAdListenerReceiver whose listener appends
 * to heard, so heard keeps the load and the IMA events in order. tearDown stops the server and
 * closes the listening socket.
 */
package com.gartebex.sdk.mediation

import android.widget.ImageButton
import com.gartebex.sdk.mediation.imavideo.IMAAdAdapter
import com.gartebex.sdk.mediation.imavideo.VideoContentCache
import com.gartebex.standin.StandInServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Video ads played by media3's ExoPlayer with IMA's ads loader (the stand-in). */
@RunWith(RobolectricTestRunner::class)
class ImaVideoTest {
    private val context = RuntimeEnvironment.getApplication()
    private val t = AdapterTestSupport()
    private val server = StandInServer().apply { files["/content.mp4"] = ByteArray(2048) { it.toByte() } }
    /**
     * What the host hears, in order, kept apart from the events list that load failures also write
     * to.
     */
    private val heard = mutableListOf<String>()
    /** Accepts no request: content from it stays loading, so no playback error stops the ad before it is shown. */
    private val silentContent = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())

    /** The host's video listener, behind the receiver the core hands the adapter. */
    private val receiver = VideoAdListenerReceiver(object : VideoAdEventsListener() {
        // The "impression" in heard comes from the impression hook passed after this listener; the
        // click and revenue hooks do nothing.
        override fun onContentPauseRequested() { heard += "pause content" }
        override fun onAdPlayed() { heard += "played" }
        override fun onAdStopped() { heard += "stopped" }
        override fun onContentResumeRequested() { heard += "resume content" }
        override fun onAllAdCompleted() { heard += "all completed" }
    }, {}, { heard += "impression" }, { _, _, _, _, _ -> })

    /**
     * The callback is generic in the ad type, so one callback serves both video and banner-video
     * loads. Returning the receiver routes the adapter's events into heard.
     */
    private fun <A> loadCallback() = object : MediationAdLoadCallback<A, MediationCallback> {
        override fun onSuccess(ad: A): MediationCallback {
            t.loaded = ad
            heard += "loaded"
            return receiver
        }

        override fun onFailure(error: AdError?) {
            heard += "failure ${error?.errorCode} ${error?.errorMessage}"
            t.events += "load failure"
        }
    }

    /**
     * The initialization callbacks are ignored; these tests check the effects of the settings.
     */
    private fun adapter(mute: Boolean = true, cache: Boolean = false, contentUrl: String? = null) = IMAAdAdapter().apply {
        val configuration = MediationConfiguration("ima", integrationVersion = null, fromCustomAdapter = false,
            contentVideoUrl = contentUrl, cacheVideo = cache, bannerVideoMute = mute)
        initializeSdk(context, configuration, object : InitializationCompleteCallback {
            override fun onInitializationSucceeded() {}
            override fun onInitializationFailed(error: String) {}
        })
    }

    @After
    fun tearDown() {
        server.stop()
        silentContent.close()
    }

    @Test
    fun videoAdLoadsThenPlaysWhenShownAndReportsTheImaEvents() {
        val configuration = t.configuration(SDK.IMA).copy(contentUrl = "http://127.0.0.1:${silentContent.localPort}/content.mp4")
        adapter().loadVideoAd(configuration, loadCallback())
        val ad = t.loadedWithin() as MediationVideoAd
        // After idling, heard holds only "loaded": nothing plays before showAd.
        t.idle()
        assertEquals(listOf("loaded"), heard)
        ad.showAd(t.activity)
        t.idle { "all completed" in heard }
        assertEquals(listOf("loaded", "pause content", "played", "impression", "stopped", "resume content", "all completed"), heard)
        // The ad plays in a player view laid over the activity's content.
        val content = t.activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        assertTrue((0 until content.childCount).any { content.getChildAt(it) is androidx.media3.ui.PlayerView })
        ad.destroy()
    }

    @Test
    fun bannerVideoPlaysInItsViewAndItsMuteControlIsKept() {
        adapter(mute = true).loadBannerVideoAd(t.configuration(SDK.IMA).copy(contentUrl = "${server.url}/content.mp4"), loadCallback())
        val ad = t.loadedWithin() as MediationBannerVideoAd
        // Setting the ad's view as the activity content attaches it before the wait for the
        // impression.
        t.activity.setContentView(ad.view)
        t.idle { "impression" in heard }
        // Only the first two entries are compared, since more events may follow the impression.
        assertEquals(listOf("loaded", "impression"), heard.take(2))

        // Unmuted by the viewer: kept over the remote setting until the remote setting changes.
        ad.view!!.findMute().performClick()
        val preferences = context.getSharedPreferences("com.gartebex.sdk.mediation.garteBexPrefs", 0)
        assertEquals(false, preferences.all["imaBannerVideoMute"])
        adapter(mute = true)
        // Built again with an unchanged remote setting, the viewer's unmute is kept.
        assertEquals(false, preferences.all["imaBannerVideoMute"])
        adapter(mute = false)
        adapter(mute = true)
        // The remote setting changed from false to true, so it replaces the viewer's choice.
        assertEquals(true, preferences.all["imaBannerVideoMute"])
        ad.destroy()
    }

    /**
     * Searches depth-first for an ImageButton whose content description contains "mute", ignoring
     * case. On a view with no match and no children, firstNotNullOf throws NoSuchElementException;
     * runCatching turns that into null so the parent tries its next child. Only the top-level call
     * throws when nothing matches.
     */
    private fun android.view.View.findMute(): ImageButton =
        (this as? ImageButton)?.takeIf { it.contentDescription?.contains("mute", ignoreCase = true) == true }
            ?: (0 until ((this as? android.view.ViewGroup)?.childCount ?: 0)).firstNotNullOf {
                runCatching { (this as android.view.ViewGroup).getChildAt(it).findMute() }.getOrNull()
            }

    @Test
    fun contentVideoIsCachedOncePerUrl() {
        val url = "${server.url}/content.mp4"
        val cached = File(context.cacheDir, "gartebex_video_cache/content_video.mp4")
        val cachedUrl = File(context.cacheDir, "gartebex_video_cache/video_cache_url.txt")
        adapter(cache = true, contentUrl = url)
        t.idle { cachedUrl.exists() && cachedUrl.readText() == url }
        adapter(cache = true, contentUrl = url)
        // Gives any second download time to reach the server before the requests are counted.
        Thread.sleep(300)
        assertEquals(1, server.requests.count { it == "/content.mp4" })
        assertEquals(android.net.Uri.fromFile(cached), VideoContentCache.resolveVideoUri(context, url))

        // Another URL is not served the file cached for the first.
        assertEquals(android.net.Uri.parse("${server.url}/other.mp4"), VideoContentCache.resolveVideoUri(context, "${server.url}/other.mp4"))
        server.files["/other.mp4"] = ByteArray(10)
        adapter(cache = true, contentUrl = "${server.url}/other.mp4")
        t.idle { cachedUrl.exists() && cachedUrl.readText() == "${server.url}/other.mp4" }
        // The 10-byte download replaced the 2048-byte file under the same name.
        assertEquals(10L, cached.length())
        assertTrue(server.requests.contains("/other.mp4"))
    }
}
