package com.gartebex.sdk.mediation

import com.gartebex.sdk.mediation.amazon.PriceConfig
import com.gartebex.sdk.mediation.gartebex.GarteBexAdapter
import com.gartebex.standin.StandInServer
import com.google.gson.JsonParser
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The SDK maker's own network: ads asked of the ad server (the stand-in) and rendered by the SDK. */
@RunWith(RobolectricTestRunner::class)
class DirectAdsTest {
    private val server = Companion.server
    private val t = AdapterTestSupport()

    @Before
    fun setUp() {
        val config = AdConfiguration("cfg", Config(emptyList(), emptyList(), garteBexEndPointUrl = "${server.url}/"), "2.8.0", 60)
        GarteBex.adConfigurationProvider = object : AdConfigurationProvider {
            override fun getAdConfiguration() = config
            override fun getPriceConfig(): PriceConfig? = null
            override fun getTargetingConfig(): TargetingConfig? = null
        }
        server.ads += JsonParser.parseString("""
            {"ecpm": 2.0, "cur": "USD", "ttl": 60, "ad_type": "banner", "adunit_id": "unit-1",
             "html": "<p>direct banner</p>", "dest_url": "https://example.com/landing",
             "tracking": {"impression": ["${server.url}/track/imp"], "click": ["${server.url}/track/click"]}}
        """).asJsonObject
    }

    @After
    fun tearDown() {
        server.ads.clear()
        server.trackerPings.clear()
    }

    companion object {
        // The ad server's client is built once per process, for the endpoint of the config then loaded.
        val server = StandInServer()
    }

    @Test
    fun bannerIsAskedOfTheAdServerAndReportsItsEvents() {
        GarteBexAdapter().loadBannerAd(t.configuration(SDK.GARTEBEX), t.loadCallback)
        val banner = t.loadedWithin() as MediationBannerAd
        val request = server.requests.last { it.startsWith("/v1/rapi") }
        listOf("placement_id=home", "adunit_id=unit-1", "adslot_type=banner", "width=320", "height=50").forEach {
            assertTrue(request, it in request)
        }
        // Attached twice: the impression, its tracker and the payment (ecpm / 1000) come once.
        t.activity.setContentView(banner.view!!)
        t.idle { server.trackerPings.isNotEmpty() }
        t.activity.setContentView(android.widget.FrameLayout(t.activity))
        t.activity.setContentView(banner.view!!)
        t.idle()
        assertEquals(listOf("loaded", "impression", "paid 0.002 GARTEBEX"), t.events)
        assertEquals(listOf("/track/imp"), server.trackerPings)
    }

    @Test
    fun nativeAdCarriesItsAssetsAndRecordsOneImpressionAndTheClick() {
        server.ads += JsonParser.parseString("""
            {"ecpm": 1.0, "cur": "USD", "ttl": 60, "ad_type": "native", "title": "Direct title", "body": "Body",
             "cta": "Open", "dest_url": "https://example.com/landing",
             "tracking": {"impression": ["${server.url}/track/native-imp"], "click": ["${server.url}/track/native-click"]}}
        """).asJsonObject
        GarteBexAdapter().loadNativeAd(t.configuration(SDK.GARTEBEX), t.loadCallback)
        val native = t.loadedWithin() as MediationNativeAd
        assertEquals("Direct title", native.headLine)
        // The SDK's native ads leave impressions and clicks to the host's view, which records them.
        native.recordImpression()
        native.recordImpression()
        native.recordClicks()
        t.idle { server.trackerPings.size >= 2 }
        assertEquals(listOf("loaded", "impression", "click"), t.events.filterNot { it.startsWith("paid") })
        assertEquals(listOf("/track/native-imp", "/track/native-click"), server.trackerPings)
    }

    @Test
    fun noFillIsCode3() {
        GarteBexAdapter().loadBannerAd(t.configuration(SDK.GARTEBEX, adUnitId = "unit-2"), t.loadCallback)
        t.loadedWithin()
        assertEquals(listOf("load failure 3"), t.events)
    }
}
