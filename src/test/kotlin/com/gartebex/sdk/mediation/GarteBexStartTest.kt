/*
 * Runs the SDK as a host app does, through GarteBex.initialize, loadAd and cacheAd with listeners,
 * under AppStartTestRunner. setUp serves a config with six placements over the admob, gam,
 * gartebex_direct, gartebex and ima partners, with meta disabled. The config uses the
 * StandInServer as both ad server and logging endpoint, with logging in batches of three, and
 * setUp empties the config tables and drops the held databases. Callbacks come from background
 * work and from tasks posted to the main looper, so every wait goes through until. The tests cover
 * start-up statuses, banner and interstitial events with batched logs, a native reward ad, a
 * format its network does not load, a video failing after its load, and direct ads skipping the
 * cache.
 */
package com.gartebex.sdk.mediation

import android.app.Activity
import android.os.Looper
import com.gartebex.sdk.mediation.analytics.db.AnalyticsDatabase
import com.gartebex.sdk.mediation.database.GarteBexDatabase
import com.gartebex.sdk.mediation.remote_config.db.RemoteConfigDatabase
import com.gartebex.standin.StandInServer
import com.google.gson.JsonParser
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SDK as a host app starts and uses it, through [GarteBex]. */
@RunWith(AppStartTestRunner::class)
class GarteBexStartTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer
    private val events = mutableListOf<String>()

    /**
     * Advances the main looper 10 ms and sleeps 5 ms of real time per round, so both posted tasks
     * and background threads move on. After 10 s it returns without failing, leaving the
     * assertions to fail.
     */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(5)
        }
    }

    @Before
    fun setUp() {
        server = StandInServer()
        System.setProperty("gartebex.configServer", server.url)
        thread { RemoteConfigDatabase.getDatabase(context)!!.clearAllTables() }.join()
        AnalyticsDatabase.db = null
        GarteBexDatabase.db = null
        // Each adapter has priority 1.0, a 30 ttl and zero ad durations; name picks the partner,
        // which defaults to "admob".
        fun adapter(unit: String, name: String = "admob") = """{"name": "$name", "adUnitId": "$unit", "priority": 1.0, "type": "x", "ttl": 30, "minAdDuration": 0, "maxAdDuration": 0}"""
        // A placement with one request configuration of the given ad type and one adapter.
        fun placement(id: String, type: String, unit: String, name: String = "admob") =
            """{"id": "$id", "requestConfigurations": [{"adType": "$type", "priority": 1.0, "sdkAdapters": [${adapter(unit, name)}]}]}"""
        server.mainConfig = JsonParser.parseString("""
            {"id": "cfg", "updatedAt": 1, "config": {
             "placements": [${placement("start-banner", "banner", "unit-b")}, ${placement("start-break", "interstitial", "unit-i")},
                            ${placement("start-direct", "banner", "unit-d", "gartebex_direct")},
                            ${placement("start-reward", "native_reward", "unit-r", "gartebex")},
                            ${placement("start-gam-video", "video", "unit-v", "gam")}, ${placement("start-video", "video", "unit-v", "ima")}],
             "garteBexEndPointUrl": "${server.url}/", "loggingEndPointUrl": "${server.url}/events",
             "logging": {"isLogEnabled": true, "enabledAdEventTypes": [], "batchSize": 3},
             "adPartners": [{"name": "admob", "sdk": "admob", "isEnabled": true, "settings": {"key": "app-1"}},
                            {"name": "gam", "sdk": "gam", "isEnabled": true, "settings": {"key": "app-2"}},
                            {"name": "gartebex_direct", "sdk": "gartebex_direct", "isEnabled": true, "settings": {"key": "app-4"}},
                            {"name": "gartebex", "sdk": "gartebex", "isEnabled": true, "settings": {"key": "app-5"}},
                            {"name": "ima", "sdk": "ima", "isEnabled": true, "settings": {"key": "app-6"}},
                            {"name": "meta", "sdk": "meta", "isEnabled": false, "settings": {"key": "app-3"}}]}}
        """).asJsonObject
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("gartebex.configServer")
    }

    /**
     * Returns null if the listener is not called within the 10 s of until.
     */
    private fun initialize(): List<AdapterStatus>? {
        var statuses: List<AdapterStatus>? = null
        GarteBex.initialize(context, object : InitializationListener {
            override fun onInitializationComplete(adapterStatus: List<AdapterStatus>) { statuses = adapterStatus }
        })
        until { statuses != null }
        return statuses
    }

    @Test
    fun startsThenLoadsShowsAndReportsEvents() {
        val statuses = initialize()
        // One status for each enabled partner, in the config's partner order; the disabled meta
        // has none.
        assertEquals(listOf("ADMOB", "GAM", "GARTEBEX_DIRECT", "GARTEBEX", "IMA"), statuses?.map { it.adapterName })
        assertTrue(statuses!!.all { it.initialized })

        var loaded: Ad? = null
        val listener = object : MediationAdListener() {
            override fun onFailure(adError: AdError) { events += "failure ${adError.errorCode}" }
            override fun onBannerAdLoaded(ad: MediationBannerAd) { events += "banner"; loaded = ad }
            override fun onInterstitialAdLoaded(ad: MediationInterstitialAd) { events += "interstitial"; loaded = ad }
        }
        val adEvents = object : AdEventsListener() {
            override fun onAdImpression() { events += "impression" }
            override fun onAdClicked() { events += "click" }
        }
        val interstitialEvents = object : InterstitialAdEventsListener() {
            override fun onAdOpened() { events += "opened" }
            override fun onAdClosed() { events += "closed" }
            override fun onAdImpression() { events += "impression" }
            override fun onAdClicked() { events += "click" }
        }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        GarteBex.loadAd(AdRequestConfiguration("start-banner", activity), listener, adEventsListener = adEvents)
        until { loaded != null }
        activity.setContentView((loaded as MediationBannerAd).view)
        // The impression comes once the banner's view is attached; the click is then a plain
        // performClick on that view.
        until { "impression" in events }
        (loaded as MediationBannerAd).view!!.performClick()
        assertEquals(listOf("banner", "impression", "click"), events)

        events.clear()
        loaded = null
        GarteBex.loadAd(AdRequestConfiguration("start-break", activity), listener, interstitialAdEventsListener = interstitialEvents)
        until { loaded != null }
        (loaded as MediationInterstitialAd).showAd(activity)
        until { "closed" in events }
        assertEquals(listOf("interstitial", "opened", "impression", "closed"), events)
        // Logging is batched: WorkManager was initialised by the manifest's startup provider, as on
        // a device, and the events reach the logging endpoint three at a time.
        until { server.eventBatches.size >= 2 }
        // Each batch holds exactly the batchSize of 3 events.
        assertTrue(server.eventBatches.size >= 2 && server.eventBatches.all { it.size() == 3 })
    }

    @Test
    fun aNativeRewardAdWithoutBodyReachesTheHostWithItsRewardAndImpression() {
        server.ads += JsonParser.parseString("""{"ecpm": 1.0, "ttl": 60, "ad_type": "native_reward", "title": "Watch",
            "has_reward": true, "reward": {"type": "coins", "amount": 5}}""").asJsonObject
        initialize()
        var loaded: MediationNativeRewardAd? = null
        GarteBex.loadAd(AdRequestConfiguration("start-reward", context), object : MediationAdListener() {
            override fun onNativeAdLoaded(ad: MediationNativeAd) { events += "native" }
            // onNativeAdLoaded records "native", so the final assertion also shows that a reward
            // ad is not delivered through the plain native callback.
            override fun onNativeRewardAdLoaded(ad: MediationNativeRewardAd) { loaded = ad }
            override fun onFailure(adError: AdError) { events += "failure ${adError.errorCode}" }
        }, adEventsListener = object : AdEventsListener() {
            override fun onAdImpression() { events += "impression" }
            override fun onAdClicked() { events += "click" }
        })
        until { loaded != null }
        assertEquals(5, loaded!!.reward!!["amount"].asInt)
        // The impression is reported only after the host records it.
        loaded!!.recordImpression()
        until { "impression" in events }
        assertEquals(listOf("impression"), events)
    }

    @Test
    fun aFormatItsNetworkDoesNotLoadEndsInNoFill() {
        initialize()
        GarteBex.loadAd(AdRequestConfiguration("start-gam-video", context), object : MediationAdListener() {
            override fun onFailure(adError: AdError) { events += "failure ${adError.errorCode}" }
        })
        until { events.isNotEmpty() }
        // The "gam" partner asked for a "video" placement must fail with code 3 rather than load.
        assertEquals(listOf("failure 3"), events)
    }

    @Test
    fun aVideoWhoseContentFailsAfterItsLoadStaysWithTheHost() {
        // 2,048 bytes of counting values, which the player fetches but cannot play.
        server.files["/content.mp4"] = ByteArray(2048) { it.toByte() }
        initialize()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        var loaded: MediationVideoAd? = null
        GarteBex.loadAd(AdRequestConfiguration("start-video", activity, contentUrl = "${server.url}/content.mp4"), object : MediationAdListener() {
            override fun onVideoAdLoaded(ad: MediationVideoAd) { loaded = ad; events += "loaded" }
            override fun onFailure(adError: AdError) { events += "failure ${adError.errorCode}" }
        })
        until { loaded != null }
        loaded!!.showAd(activity)
        // The content, which is no media, fails to play once it is fetched.
        val end = System.currentTimeMillis() + 3_000
        // Pumps for 3 s so the content can be fetched and fail; no failure may reach the host
        // after its load.
        until { System.currentTimeMillis() > end }
        assertEquals(listOf("loaded"), events)
        loaded!!.destroy()
    }

    @Test
    fun directAdsComeFromTheAdServerAndSkipTheCache() {
        server.ads += JsonParser.parseString("""{"ecpm": 1.0, "ttl": 60, "ad_type": "banner", "html": "<p>direct</p>"}""").asJsonObject
        initialize()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val request = AdRequestConfiguration("start-direct", activity)
        GarteBex.cacheAd(request, object : AdsCacheEventListener {
            override fun onAdCached() { events += "cached" }
            override fun onAdCacheFailed(error: AdError) { events += "not cached ${error.errorCode}" }
        })
        until { events.isNotEmpty() }
        assertEquals(0, server.requests.count { it.startsWith("/v1/rapi") })

        var loaded: MediationBannerAd? = null
        GarteBex.loadAd(request, object : MediationAdListener() {
            override fun onBannerAdLoaded(ad: MediationBannerAd) { loaded = ad }
            override fun onFailure(adError: AdError) { events += "failure ${adError.errorCode}" }
        })
        until { loaded != null }
        assertEquals(SDK.GARTEBEX_DIRECT, loaded!!.sdk)
        // cacheAd on the direct placement fails with code 7 and makes no /v1/rapi request; loadAd
        // then makes exactly one and returns a GARTEBEX_DIRECT banner.
        assertEquals(listOf("not cached 7"), events)
        assertEquals(1, server.requests.count { it.startsWith("/v1/rapi") })
    }
}
