/*
 * Runs AdMobAdapter and GAMAdapter through banner, native, custom-format, unified and full-screen
 * loads under Robolectric. For each load it checks the ordered events: load, impression, paid,
 * click, open, close and reward. setUp starts a StandInServer and publishes its URL in the
 * gartebex.gamS2SUrl system property, so GAM's server-to-server loads reach it. tearDown stops the
 * server and clears the property. Each block resets the recorded events and the loaded ad before
 * it loads, because the assertions compare whole lists. fullScreen and loadedFromEachGoogleAdapter
 * hold the shared load-then-check steps.
 */
package com.gartebex.sdk.mediation

import android.os.Looper
import android.widget.TextView
import android.view.ViewGroup
import com.gartebex.sdk.mediation.admob.AdMobAdapter
import com.gartebex.sdk.mediation.gam.GAMAdapter
import com.gartebex.standin.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** AdMob and GAM, format by format, through the Adapter interface and the Google Mobile Ads stand-in. */
@RunWith(RobolectricTestRunner::class)
class GoogleAdaptersTest {
    private lateinit var t: AdapterTestSupport
    private lateinit var server: StandInServer
    /**
     * Prefix of the paid event; the network name follows it, so AdMob reports "paid 0.01 ADMOB"
     * and GAM reports "paid 0.01 GAM".
     */
    private val paid = "paid 0.01"

    @Before
    fun setUp() {
        t = AdapterTestSupport()
        server = StandInServer()
        // System properties are global to the JVM. GAM's server-to-server requests therefore go to
        // this server under /gampad/ads, and tearDown clears the property so later tests do not
        // inherit it.
        System.setProperty("gartebex.gamS2SUrl", "${server.url}/gampad/ads")
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("gartebex.gamS2SUrl")
    }

    /**
     * Loads one full-screen format, shows the loaded ad with [show] and idles until "closed" is
     * recorded. It returns the events list itself, not a copy, so callers must assert before the
     * next clear empties it.
     */
    private fun fullScreen(load: (MediationAdConfiguration) -> Unit, sdk: SDK, show: (Any) -> Unit): List<String> {
        load(t.configuration(sdk))
        show(t.loadedWithin()!!)
        t.idle { "closed" in t.events }
        return t.events
    }

    @Test
    fun admobFormats() {
        val admob = AdMobAdapter()
        admob.loadBannerAd(t.configuration(SDK.ADMOB), t.loadCallback)
        t.showAndTap((t.loadedWithin() as MediationBannerAd).view!!)
        // Banner order is the load, then the impression and its paid event, then the click from
        // the tap.
        assertEquals(listOf("loaded", "impression", "$paid ADMOB", "click"), t.events)

        // Both are reset so that an ad or events left by the previous format cannot satisfy the
        // next format's checks.
        t.events.clear(); t.loaded = null
        admob.loadNativeAd(t.configuration(SDK.ADMOB), t.loadCallback)
        val native = t.loadedWithin() as MediationNativeAd
        assertEquals("Headline of unit-1", native.headLine)
        t.trackAndTap(native)
        assertEquals(listOf("loaded", "impression", "$paid ADMOB", "click"), t.events)

        t.events.clear(); t.loaded = null
        assertEquals(listOf("loaded", "opened", "impression", "$paid ADMOB", "closed"),
            fullScreen({ admob.loadInterstitialAd(it, t.loadCallback) }, SDK.ADMOB) { (it as MediationInterstitialAd).showAd(t.activity) })
        t.events.clear(); t.loaded = null
        // In this order AdMob reports "complete" after "closed", and the reward amount is 1.
        assertEquals(listOf("loaded", "start", "impression", "$paid ADMOB", "reward 1", "closed", "complete"),
            fullScreen({ admob.loadRewardedAd(it, t.loadCallback) }, SDK.ADMOB) { (it as MediationRewardedAd).showAd(t.activity) })
        t.events.clear(); t.loaded = null
        assertEquals(listOf("loaded", "start", "impression", "$paid ADMOB", "reward 1", "closed", "complete"),
            fullScreen({ admob.loadRewardedInterstitialAd(it, t.loadCallback) }, SDK.ADMOB) { (it as MediationRewardedAd).showAd(t.activity) })
        t.events.clear(); t.loaded = null
        // Only membership is checked for app open, so extra or reordered events do not fail it.
        val appOpen = fullScreen({ admob.loadAppOpenAd(it, t.loadCallback) }, SDK.ADMOB) { (it as MediationAppOpenAd).showAd(t.activity) }
        assertTrue(appOpen.containsAll(listOf("loaded", "impression", "$paid ADMOB", "closed")))

        // Formats AdMob answers with code 5 on purpose, and a failed load.
        t.events.clear()
        admob.loadUnifiedAd(t.configuration(SDK.ADMOB), t.loadCallback)
        admob.loadBannerAd(t.configuration(SDK.ADMOB, adUnitId = ""), t.loadCallback)
        // Both failures are awaited, then compared in call order: unified (code 5) comes first,
        // then the banner with an empty unit id (code 1).
        t.idle { t.events.size == 2 }
        assertEquals(listOf("load failure 5", "load failure 1"), t.events)
    }

    @Test
    fun gamFormats() {
        val gam = GAMAdapter()
        gam.loadBannerAd(t.configuration(SDK.GAM), t.loadCallback)
        t.showAndTap((t.loadedWithin() as MediationBannerAd).view!!)
        assertEquals(listOf("loaded", "impression", "$paid GAM", "click"), t.events)

        t.events.clear(); t.loaded = null
        gam.loadNativeAd(t.configuration(SDK.GAM), t.loadCallback)
        val native = t.loadedWithin() as MediationNativeAd
        assertEquals(listOf("Headline of unit-1", "Body of unit-1", "Open"), listOf(native.headLine, native.body, native.callToAction))
        // Besides the text assets, the GAM native ad exposes a 4.5 star rating and an eCPM of 1.0.
        assertEquals(listOf(4.5, 1.0), listOf(native.starRating, native.eCPM))
        t.trackAndTap(native)
        assertEquals(listOf("loaded", "impression", "$paid GAM", "click"), t.events)

        t.events.clear(); t.loaded = null
        gam.loadNativeCustomFormatAd(t.configuration(SDK.GAM), t.loadCallback)
        val custom = t.loadedWithin() as MediationNativeCustomFormatAd
        assertEquals("Headline of unit-1", custom.getText("headline"))
        custom.recordImpression()
        custom.performClick("headline")
        // Impression and click are recorded directly on the custom-format ad, and no paid event is
        // expected.
        assertEquals(listOf("loaded", "impression", "click"), t.events)

        t.events.clear(); t.loaded = null
        gam.loadUnifiedAd(t.configuration(SDK.GAM), t.loadCallback)
        // AdMob fails the unified format with code 5, but GAM returns one that holds a native ad.
        assertTrue((t.loadedWithin() as MediationUnifiedAd).nativeAd != null)

        // Interstitial, unified AOI and app open share one check. The show lambda casts to
        // MediationInterstitialAd, or else to MediationAppOpenAd.
        for (load in listOf<(MediationAdConfiguration) -> Unit>({ gam.loadInterstitialAd(it, t.loadCallback) }, { gam.loadUnifiedAoiAd(it, t.loadCallback) }, { gam.loadAppOpenAd(it, t.loadCallback) })) {
            t.events.clear(); t.loaded = null
            val shown = fullScreen(load, SDK.GAM) { ad ->
                if (ad is MediationInterstitialAd) ad.showAd(t.activity) else (ad as MediationAppOpenAd).showAd(t.activity)
            }
            assertTrue(shown.toString(), shown.containsAll(listOf("loaded", "impression", "$paid GAM", "closed")))
        }
        for (load in listOf<(MediationAdConfiguration) -> Unit>({ gam.loadRewardedAd(it, t.loadCallback) }, { gam.loadRewardedInterstitialAd(it, t.loadCallback) })) {
            t.events.clear(); t.loaded = null
            val shown = fullScreen(load, SDK.GAM) { (it as MediationRewardedAd).showAd(t.activity) }
            assertTrue(shown.toString(), shown.containsAll(listOf("loaded", "impression", "$paid GAM", "reward 1", "closed")))
        }
    }

    /** Loads an ad with [load] through AdMob, then through GAM, and hands each to [check]. */
    private fun loadedFromEachGoogleAdapter(load: Adapter.(MediationAdConfiguration) -> Unit, check: (Any) -> Unit) {
        for ((adapter, sdk) in listOf(AdMobAdapter() to SDK.ADMOB, GAMAdapter() to SDK.GAM)) {
            t.events.clear(); t.loaded = null
            adapter.load(t.configuration(sdk))
            check(t.loadedWithin()!!)
        }
    }

    @Test
    fun appOpenShownWhileItsReloadIsPendingReportsNoOpen() {
        loadedFromEachGoogleAdapter({ loadAppOpenAd(it, t.loadCallback) }) { loaded ->
            val ad = loaded as MediationAppOpenAd
            ad.showAd(t.activity)
            // Runs the main looper one task at a time and stops as soon as "closed" appears. The
            // reload that the dismissal starts is therefore still unanswered when the second show
            // runs.
            while ("closed" !in t.events) shadowOf(Looper.getMainLooper()).runOneTask()
            // The dismissal started a reload that has not answered yet: no ad is held.
            ad.showAd(t.activity)
            // Waits for the reload's "loaded", the second one, before counting opens.
            t.idle { t.events.count { it == "loaded" } == 2 }
            assertEquals(t.events.toString(), 1, t.events.count { it == "opened" })
        }
    }

    @Test
    fun nativeAdTrackedAgainKeepsItsLayout() {
        loadedFromEachGoogleAdapter({ loadNativeAd(it, t.loadCallback) }) { loaded ->
            val native = loaded as MediationNativeAd
            t.trackAndTap(native)
            // The container is the first child of the activity's content view after trackAndTap.
            val container = t.activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            // Bound again, as a recycled list does: still one ad view around the host's layout.
            native.trackViews(container, null, null)
            container.measure(0, 0)
            val adView = container.getChildAt(0) as ViewGroup
            // One child each: the container holds a single ad view and that view a single child,
            // so rebinding added no second wrapper.
            assertEquals(listOf(1, 1), listOf(container.childCount, adView.childCount))
            assertTrue(adView.getChildAt(0) !== adView)
        }
    }

    @Test
    fun gamServerToServer() {
        val gam = GAMAdapter()
        // The ad string the S2S server computed is what the banner request carries.
        gam.loadBannerAd(t.configuration(SDK.GAM, s2s = true), t.loadCallback)
        val banner = t.loadedWithin() as MediationBannerAd
        // The banner's first child is a TextView showing the ad string from the server reply.
        val text = (((banner.view as ViewGroup).getChildAt(0)) as TextView).text.toString()
        // The text doubles as the failure message; ";320x50;" is the banner size the request
        // carried.
        assertTrue(text, text.startsWith("ad(") && text.contains(";320x50;"))

        // A multi-slot reply yields one ad per filled slot.
        t.loaded = null
        val units = t.configuration(SDK.GAM, s2s = true).copy(adUnitIds = listOf("unit-a", "unit-c", "unit-nofill"))
        gam.loadCarouselBannerAd(units, t.loadCallback)
        // unit-nofill gets no fill, so three units yield two ads.
        assertEquals(2, (t.loadedWithin() as MediationCarouselBannerAd).ads.size)

        // Server error, empty body and missing signal.
        t.events.clear()
        gam.loadBannerAd(t.configuration(SDK.GAM, adUnitId = "unit-error", s2s = true), t.loadCallback)
        gam.loadBannerAd(t.configuration(SDK.GAM, adUnitId = "unit-empty", s2s = true), t.loadCallback)
        gam.loadBannerAd(t.configuration(SDK.GAM, adUnitId = "", s2s = true), t.loadCallback)
        t.idle { t.events.size == 3 }
        // The list is sorted because the failures may arrive in any order. unit-error gives 1001,
        // while the empty body and the empty unit id both give 1002.
        assertEquals(listOf("load failure 1001", "load failure 1002", "load failure 1002"), t.events.sorted())
    }
}
