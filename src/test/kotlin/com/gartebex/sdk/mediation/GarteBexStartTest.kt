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
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SDK as a host app starts and uses it, through [GarteBex]. */
@RunWith(RobolectricTestRunner::class)
class GarteBexStartTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer
    private val events = mutableListOf<String>()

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
        fun adapter(unit: String, name: String = "admob") = """{"name": "$name", "adUnitId": "$unit", "priority": 1.0, "type": "x", "ttl": 30, "minAdDuration": 0, "maxAdDuration": 0}"""
        fun placement(id: String, type: String, unit: String, name: String = "admob") =
            """{"id": "$id", "requestConfigurations": [{"adType": "$type", "priority": 1.0, "sdkAdapters": [${adapter(unit, name)}]}]}"""
        server.mainConfig = JsonParser.parseString("""
            {"id": "cfg", "updatedAt": 1, "config": {
             "placements": [${placement("start-banner", "banner", "unit-b")}, ${placement("start-break", "interstitial", "unit-i")},
                            ${placement("start-direct", "banner", "unit-d", "gartebex_direct")}],
             "garteBexEndPointUrl": "${server.url}/",
             "adPartners": [{"name": "admob", "sdk": "admob", "isEnabled": true, "settings": {"key": "app-1"}},
                            {"name": "gam", "sdk": "gam", "isEnabled": true, "settings": {"key": "app-2"}},
                            {"name": "gartebex_direct", "sdk": "gartebex_direct", "isEnabled": true, "settings": {"key": "app-4"}},
                            {"name": "meta", "sdk": "meta", "isEnabled": false, "settings": {"key": "app-3"}}]}}
        """).asJsonObject
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("gartebex.configServer")
    }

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
        assertEquals(listOf("ADMOB", "GAM", "GARTEBEX_DIRECT"), statuses?.map { it.adapterName })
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
        assertEquals(listOf("not cached 7"), events)
        assertEquals(1, server.requests.count { it.startsWith("/v1/rapi") })
    }
}
