package com.gartebex.sdk.mediation

import android.app.Activity
import android.os.Looper
import com.gartebex.sdk.mediation.admob.AdMobAdapter
import com.gartebex.sdk.mediation.analytics.AdIdentifierHelper
import com.gartebex.sdk.mediation.analytics.AnalyticsEngine
import com.gartebex.sdk.mediation.analytics.AnalyticsHelper
import com.gartebex.sdk.mediation.analytics.AnalyticsRestManagerImpl
import com.gartebex.sdk.mediation.analytics.db.AnalyticsDatabase
import com.gartebex.sdk.mediation.database.GarteBexDatabase
import com.gartebex.sdk.mediation.experiments.PreloadAdInitExperimentImpl
import com.gartebex.sdk.mediation.remote_config.db.RemoteConfigDatabase
import com.gartebex.standin.StandInServer
import com.google.gson.JsonParser
import java.lang.reflect.Proxy
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The load flow through GarteBexMediationManager with the AdMob adapter and the Google Mobile Ads
 * stand-in, on a config served by the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
class MediationManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer
    private lateinit var remote: S3RemoteConfiguration
    private lateinit var manager: GarteBexMediationManager
    /**
     * Shared by all listeners below and compared as a whole list, so an extra, missing or
     * reordered callback fails the test.
     */
    private val events = mutableListOf<String>()

    /**
     * A failure records only the error code; each load callback records the ad unit and keeps the
     * ad in loaded, so the test can cast it to the format it expects and show or click it.
     */
    private val listener = object : MediationAdListener() {
        override fun onFailure(adError: AdError) { events += "failure ${adError.errorCode}" }
        override fun onBannerAdLoaded(ad: MediationBannerAd) { events += "banner ${ad.adUnit}"; loaded = ad }
        override fun onInterstitialAdLoaded(ad: MediationInterstitialAd) { events += "interstitial ${ad.adUnit}"; loaded = ad }
        override fun onRewardedAdLoaded(ad: MediationRewardedAd) { events += "rewarded ${ad.adUnit}"; loaded = ad }
        override fun onAppOpenAdLoaded(ad: MediationAppOpenAd) { events += "app open ${ad.adUnit}"; loaded = ad }
    }
    private var loaded: Ad? = null

    /**
     * Revenue is recorded as value and currency only; the ad unit, network and precision arguments
     * are dropped.
     */
    private val adEvents = object : AdEventsListener() {
        override fun onAdImpression() { events += "impression" }
        override fun onAdClicked() { events += "click" }
        override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) {
            events += "revenue $revenue $currency"
        }
    }
    private val interstitialEvents = object : InterstitialAdEventsListener() {
        override fun onAdOpened() { events += "opened" }
        override fun onAdClosed() { events += "closed" }
        override fun onAdImpression() { events += "impression" }
        override fun onAdClicked() { events += "click" }
    }

    /**
     * Builds one sdkAdapters entry for admob. For example, adapter("unit-b") gives priority 1.0
     * and ttl 30. The tests expect an empty unit to end in no fill (code 3).
     */
    private fun adapter(unit: String, priority: Double = 1.0, ttl: Int = 30) =
        """{"name": "admob", "adUnitId": "$unit", "priority": $priority, "type": "x", "ttl": $ttl, "minAdDuration": 0, "maxAdDuration": 0}"""

    /**
     * extra is spliced in just before requestConfigurations, so it must be whole JSON members
     * ending in a comma, as the retry and experiment strings are.
     */
    private fun placement(id: String, adType: String, adapters: String, extra: String = "") =
        """{"id": "$id", $extra "requestConfigurations": [{"adType": "$adType", "priority": 1.0, "sdkAdapters": [$adapters]}]}"""

    private fun serve(placements: List<String>, backfill: Boolean = false) {
        server.mainConfig = JsonParser.parseString("""
            {"id": "cfg", "updatedAt": 1, "config": {"placements": [${placements.joinToString()}], "adPartners": [],
             "enableBackfillAdRequestOnAdImpression": $backfill, "customTargetingEnabled": true,
             "logging": {"isLogEnabled": false, "enabledAdEventTypes": []}}}
        """).asJsonObject
        server.targetingConfig = JsonParser.parseString(
            """{"updatedAt": 2, "targetingValues": [{"updatedAt": 2, "key": "genre", "type": "block", "values": ["gore"]}]}"""
        ).asJsonObject
    }

    /** Runs [block] in the manager's scope on the main looper, as the SDK does, until it ends. */
    private fun <T> onMain(block: suspend () -> T): T {
        var result: Result<T>? = null
        // runCatching keeps an exception inside the coroutine, and getOrThrow rethrows it on the
        // test thread, so the test fails with the real error.
        manager.launch { result = runCatching { block() } }
        // This is a wall-clock limit of ten seconds. If it passes with no result, result!! throws
        // and the test fails.
        val deadline = System.currentTimeMillis() + 10_000
        // Main-thread delays run on Robolectric's clock, which moves only as the looper is idled.
        while (result == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The short sleep lets work on other threads move on between idles.
            Thread.sleep(5)
        }
        return result!!.getOrThrow()
    }

    private fun idle() {
        // Twenty rounds reach callbacks that post further callbacks. idle() runs only tasks due at
        // the current Robolectric time, so unlike onMain it does not fire delayed work.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(5) }
    }

    /**
     * Registers the event listeners under the request before the load, keyed by the request
     * object.
     */
    private fun request(placement: String, targeting: Map<String, List<String>> = emptyMap()) =
        AdRequestConfiguration(placement, context, customTargetingValues = targeting).also {
            // The fourth slot takes an app-open listener, as the app-open test shows.
            manager.placementCache[it] = AdListenersWrapper(adEvents, interstitialEvents, null, null, null)
        }

    @Before
    fun setUp() {
        server = StandInServer()
        // The property is set before any SDK object is built in this method.
        System.setProperty("gartebex.configServer", server.url)
        // Room refuses clearAllTables on the main thread, which is the Robolectric test thread, so
        // the call runs on a worker and is joined.
        thread { RemoteConfigDatabase.getDatabase(context)!!.clearAllTables() }.join()
        // Cleared so no database instance carries over from an earlier test.
        AnalyticsDatabase.db = null
        GarteBexDatabase.db = null
        remote = S3RemoteConfiguration()
        val provider = AdConfigurationProviderImpl(remote)
        val helper = AnalyticsHelper(context, AdIdentifierHelper(context))
        val engine = AnalyticsEngine(context, AnalyticsRestManagerImpl(), provider)
        // AdLogger gets the same engine and helper that the manager is given below.
        AdLogger.analyticsEngine = engine
        AdLogger.analyticsHelper = helper
        manager = GarteBexMediationManager(
            remote, provider, helper, engine, PreloadAdInitExperimentImpl(context), PreferenceStoreImpl(context),
        )
        // Configs that name admob load through this adapter; one test replaces it with a proxy.
        manager.adaptersBySdk[SDK.ADMOB] = AdMobAdapter()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("gartebex.configServer")
    }

    @Test
    fun bannerAndInterstitialArriveAndReportTheirEvents() {
        serve(listOf(placement("home", "banner", adapter("unit-b")), placement("break", "interstitial", adapter("unit-i"))))
        onMain { manager.fetchConfig(context) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

        onMain { manager.loadAdForRequest(request("home"), listener) }
        val banner = loaded as MediationBannerAd
        // The impression fires only once the view is attached and the looper is idled.
        activity.setContentView(banner.view)
        idle()
        banner.view!!.performClick()
        assertEquals(listOf("banner unit-b", "impression", "revenue 0.01 USD", "click"), events)

        events.clear()
        onMain { manager.loadAdForRequest(request("break"), listener) }
        (loaded as MediationInterstitialAd).showAd(activity)
        // Showing on a real Activity yields opened, impression and closed, in that order.
        idle()
        assertEquals(listOf("interstitial unit-i", "opened", "impression", "closed"), events)
    }

    @Test
    fun failuresCarryTheirCodes() {
        // No config yet: 1.
        onMain { manager.loadAdForRequest(request("empty"), listener) }
        // The empty-unit placement gives the no-fill case, and "ok" is used for the targeting
        // cases.
        serve(listOf(placement("empty", "banner", adapter("")), placement("ok", "banner", adapter("unit-b"))))
        onMain {
            manager.fetchConfig(context)
            // Copies the fetched targeting values into the rules, keyed by key, so genre=gore is
            // blocked.
            manager.targetingRules.putAll(manager.targetingConfig!!.targetingValues!!.associateBy { it.key })
        }
        // Unknown placement: 2; invalid key or blocked value: 4; no fill: 3.
        onMain { manager.loadAdForRequest(request("missing"), listener) }
        // news is not blocked, so the code 4 here comes from the key 1genre alone.
        onMain { manager.loadAdForRequest(request("ok", mapOf("1genre" to listOf("news"))), listener) }
        onMain { manager.loadAdForRequest(request("ok", mapOf("genre" to listOf("gore"))), listener) }
        onMain { manager.loadAdForRequest(request("empty"), listener) }
        assertEquals(listOf("failure 1", "failure 2", "failure 4", "failure 4", "failure 3"), events)
    }

    @Test
    fun cachedAdIsServedAndAnExpiredOneIsNot() {
        // With ttl 0 the stale ad cannot stay cached, and caching it fails with code 7.
        serve(listOf(placement("cached", "banner", adapter("unit-b")), placement("stale", "banner", adapter("unit-s", ttl = 0))))
        onMain { manager.fetchConfig(context) }
        val cacheEvents = mutableListOf<String>()
        val cacheListener = object : AdsCacheEventListener {
            override fun onAdCached() { cacheEvents += "cached" }
            override fun onAdCacheFailed(error: AdError) { cacheEvents += "failed ${error.errorCode}" }
        }
        onMain { manager.cacheAd(request("cached"), cacheListener) }
        onMain { manager.cacheAd(request("stale"), cacheListener) }
        assertEquals(listOf("cached", "failed 7"), cacheEvents)

        // The placement object from the current config is the key that AdsCache.hasAd is asked
        // about.
        val cached = manager.currentAdConfiguration()!!.config.placements.first { it.id == "cached" }
        onMain { manager.loadAdForRequest(request("cached"), listener) }
        assertEquals(listOf("banner unit-b"), events)
        // The cached ad was served: no new one was loaded and left in the cache.
        assertFalse(AdsCache.hasAd(null, cached, null, null, null))
    }

    @Test
    fun impressionBackfillsTheCache() {
        // With backfill on, an impression should start a new load that lands in the cache.
        serve(listOf(placement("feed", "banner", adapter("unit-b"))), backfill = true)
        onMain { manager.fetchConfig(context) }
        onMain { manager.loadAdForRequest(request("feed"), listener) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView((loaded as MediationBannerAd).view)
        idle()
        val home = manager.currentAdConfiguration()!!.config.placements.single()
        // The backfilled ad is kept for the same placement, SDK and unit as the one shown.
        assertTrue(AdsCache.hasAd(null, home, SDK.ADMOB, "unit-b", null))
    }

    @Test
    fun flowExperimentChoosesSequentialOrParallelLoading() {
        // unit-2 has priority 2.0. Both flows serve unit-1, so the test expects the lower number
        // to be preferred.
        val adapters = adapter("unit-1") + "," + adapter("unit-2", priority = 2.0)
        fun flow(value: String) = """"experiments": [{"id": "adRequestFlowExp", "isEnabled": true, "value": "$value", "durationInMinutes": 60}],"""
        // Experiment value 1 selects the sequential flow and value 0 the parallel flow, per the
        // checks below.
        serve(listOf(placement("seq", "banner", adapters, flow("1")), placement("par", "banner", adapters, flow("0"))))
        onMain { manager.fetchConfig(context) }
        val placements = manager.currentAdConfiguration()!!.config.placements.associateBy { it.id }

        // Sequential: the first adapter's ad is served and the second is never asked.
        onMain { manager.loadAdForRequest(request("seq"), listener) }
        assertFalse(AdsCache.hasAd(null, placements.getValue("seq"), null, "unit-2", null))
        // Parallel: both are asked; the first served, the second cached.
        onMain { manager.loadAdForRequest(request("par"), listener) }
        assertTrue(AdsCache.hasAd(null, placements.getValue("par"), null, "unit-2", null))
        // Both loads deliver unit-1; only the parallel load leaves unit-2 cached.
        assertEquals(listOf("banner unit-1", "banner unit-1"), events)
    }

    @Test
    fun headerBiddingTakesTheFirstSuccessInPriorityOrder() {
        // The empty unit at priority 1.0 fails, so unit-y at 2.0 is the first success and is
        // served ahead of unit-z at 3.0.
        val group = """{"name": "header_bidding", "priority": 1.0, "type": "x", "minAdDuration": 0, "maxAdDuration": 0,
            "sdkAdapters": [${adapter("", priority = 1.0)}, ${adapter("unit-y", priority = 2.0)}, ${adapter("unit-z", priority = 3.0)}]}"""
        serve(listOf(placement("hb", "banner", group)))
        onMain { manager.fetchConfig(context) }
        onMain { manager.loadAdForRequest(request("hb"), listener) }
        assertEquals(listOf("banner unit-y"), events)
    }

    @Test
    fun retriesEndInOneNoFill() {
        // One placement retries twice with a 5000 timeout and the other with a timeout of 1. Each
        // should still report a single no fill, not one per attempt.
        val retry = """"retryCount": 2, "retryTimeout": 5000,"""
        val timeout = """"retryCount": 2, "retryTimeout": 1,"""
        serve(listOf(placement("retry", "banner", adapter(""), retry), placement("timeout", "banner", adapter(""), timeout)))
        onMain { manager.fetchConfig(context) }
        onMain { manager.loadAdForRequest(request("retry"), listener) }
        onMain { manager.loadAdForRequest(request("timeout"), listener) }
        // Lets late callbacks land before the count is checked.
        idle()
        assertEquals(listOf("failure 3", "failure 3"), events)
    }

    @Test
    fun adapterFailureWithoutAnErrorEndsInNoFillForEveryFormat() {
        // Every Adapter method returns null, and each load* call answers its callback (the second
        // argument) with onFailure(null), an error-less failure.
        manager.adaptersBySdk[SDK.ADMOB] = Proxy.newProxyInstance(Adapter::class.java.classLoader, arrayOf(Adapter::class.java)) { _, method, args ->
            if (method.name.startsWith("load")) (args[1] as MediationAdLoadCallback<*, *>).onFailure(null)
            null
        } as Adapter
        // Each AdType value serves as both the placement id and its adType, giving one placement
        // per format.
        val formats = AdType.entries.map { it.value }
        serve(formats.map { placement(it, it, adapter("unit-$it")) })
        onMain { manager.fetchConfig(context) }
        formats.forEach { onMain { manager.loadAdForRequest(request(it), listener) } }
        assertEquals(formats.map { "failure 3" }, events)
    }

    @Test
    fun showFailureAfterTheLoadLeavesTheAnsweredLoadAlone() {
        serve(listOf(placement("break", "interstitial", adapter("unit-i")), placement("reward", "rewarded_interstitial", adapter("unit-r"))))
        onMain { manager.fetchConfig(context) }
        // Shown without an Activity, the adapters report the failure through the answered load's callback.
        onMain { manager.loadAdForRequest(request("break"), listener) }
        (loaded as MediationInterstitialAd).showAd(context)
        // The answered load's listener is not called again, so no failure entry may appear.
        onMain { manager.loadAdForRequest(request("reward"), listener) }
        (loaded as MediationRewardedAd).showAd(context)
        idle()
        assertEquals(listOf("interstitial unit-i", "rewarded unit-r"), events)
    }

    @Test
    fun appOpenAdShownAgainAfterItsReloadStillReportsToTheHost() {
        serve(listOf(placement("open", "app_open", adapter("unit-o"))))
        onMain { manager.fetchConfig(context) }
        // Built by hand instead of with request() so that placementCache gets an app-open
        // listener.
        val request = AdRequestConfiguration("open", context)
        manager.placementCache[request] = AdListenersWrapper(null, null, null, object : AppOpenAdEventsListener() {
            override fun onAdOpened() { events += "opened" }
            override fun onAdClosed() { events += "closed" }
            override fun onAdClicked() {}
            override fun onAdImpression() {}
            override fun onFailure(adError: AdError?) {}
        }, null)
        onMain { manager.loadAdForRequest(request, listener) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The ad is shown twice, and each show must report opened and closed to the same host
        // listener.
        repeat(2) { (loaded as MediationAppOpenAd).showAd(activity); idle() }
        assertEquals(listOf("app open unit-o", "opened", "closed", "opened", "closed"), events)
    }

    @Test
    fun customEventIsServedFromTheCache() {
        serve(listOf(placement("custom", "banner", adapter("unit-c"))))
        onMain { manager.fetchConfig(context) }
        // A null cache listener is accepted here.
        onMain { manager.cacheAd(request("custom"), null) }
        val custom = manager.currentAdConfiguration()!!.config.placements.single()
        assertTrue(AdsCache.hasAd(null, custom, null, null, null))
        // The custom-event load takes the cached ad and removes it, so the cache is empty
        // afterwards.
        onMain { manager.loadAdForCustomEvent(request("custom"), listener) }
        assertEquals(listOf("banner unit-c"), events)
        assertFalse(AdsCache.hasAd(null, custom, null, null, null))
    }
}
