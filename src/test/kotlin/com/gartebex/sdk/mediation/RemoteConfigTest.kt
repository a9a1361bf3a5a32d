/*
 * Checks how S3RemoteConfiguration fetches, stores and reuses the main, Amazon and targeting
 * configs from StandInServer. Each load() builds a fresh S3RemoteConfiguration, fetches, and wraps
 * the result in AdConfigurationProviderImpl. Counting server.requests shows whether the network
 * was used or the stored copy was served. The stored config is keyed by sdkVersion 2.8.0, and its
 * tables are cleared before each test.
 */
package com.gartebex.sdk.mediation

import com.gartebex.sdk.mediation.remote_config.db.RemoteConfigDatabase
import com.gartebex.standin.StandInServer
import com.google.gson.JsonParser
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RemoteConfigTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    /**
     * maxFetchRetry 0 allows one try per fetch. The fixed updatedAt is echoed back as t= on later
     * requests. refreshMinutes sets how long a stored copy counts as fresh.
     */
    private fun mainConfig(placementId: String, refreshMinutes: Int = 60) = JsonParser.parseString("""
        {"id": "cfg", "sdkVersion": "2.8.0", "refreshTimeInMinutes": $refreshMinutes, "maxFetchRetry": 0,
         "updatedAt": 1700000000000,
         "config": {"placements": [{"id": "$placementId", "requestConfigurations": [{"adType": "banner",
           "priority": 1.0, "sdkAdapters": [{"name": "admob", "adUnitId": "unit-1", "priority": 1.0,
           "type": "banner", "minAdDuration": 0, "maxAdDuration": 0}]}]}],
          "adPartners": [{"name": "admob", "sdk": "admob", "isEnabled": true, "settings": {"key": "app-1"}}]}}
    """).asJsonObject

    /** A fresh manager and provider, as a new launch of the host app has. */
    private fun load(): Pair<Boolean, AdConfigurationProviderImpl> = runBlocking {
        // runBlocking makes the suspending fetch finish before the provider is built.
        val remote = S3RemoteConfiguration()
        remote.fetch(context) to AdConfigurationProviderImpl(remote)
    }

    @Before
    fun setUp() {
        server = StandInServer()
        System.setProperty("gartebex.configServer", server.url)
        // Room refuses clearAllTables on the main thread, so it runs on a joined worker thread.
        thread { RemoteConfigDatabase.getDatabase(context)!!.clearAllTables() }.join()
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("gartebex.configServer")
    }

    @Test
    fun fetchStoresConfigAndProviderParsesAllThree() = runBlocking {
        server.mainConfig = mainConfig("home")
        server.amazonConfig = JsonParser.parseString(
            """{"updatedAt": 5, "config": [{"slotSize": "320x50", "eCpm": 1.5, "pricePoints": "p1"}]}"""
        ).asJsonObject
        server.targetingConfig = JsonParser.parseString(
            """{"updatedAt": 6, "targetingValues": [{"updatedAt": 6, "key": "genre", "type": "allow", "values": ["news"]}]}"""
        ).asJsonObject
        val remote = S3RemoteConfiguration()
        assertTrue(remote.fetch(context))
        remote.fetchAmazonConfig(context)
        remote.fetchTargetingConfig(context)

        // Read back under 2.8.0, the sdkVersion in mainConfig.
        val stored = RemoteConfigDatabase.getDatabase(context)!!.remoteConfigDao().getConfig("2.8.0")!!
        assertEquals(1700000000000L, stored.updatedAt)
        val provider = AdConfigurationProviderImpl(remote)
        val config = provider.getAdConfiguration()!!.config
        assertEquals("home", config.placements.single().id)
        assertEquals(AdType.BANNER, config.placements.single().requestConfigurations.single().adType)
        assertEquals(SDK.ADMOB, config.adPartners.single().sdk)
        // The Amazon config's single slot gives the eCpm of 1.5.
        assertEquals(1.5, provider.getPriceConfig()!!.config.single().eCpm, 0.0)
        assertEquals(TargetingType.ALLOW, provider.getTargetingConfig()!!.targetingValues!!.single().type)
    }

    @Test
    fun storedConfigIsReusedWithinRefreshTimeWithoutRequest() {
        server.mainConfig = mainConfig("home")
        assertTrue(load().first)
        // The second load falls within the 60-minute refresh window, so it must add no requests.
        val requestsAfterFirst = server.requests.size
        val (ok, provider) = load()
        assertTrue(ok)
        assertEquals(requestsAfterFirst, server.requests.size)
        assertEquals("home", provider.getAdConfiguration()!!.config.placements.single().id)
    }

    @Test
    fun staleConfigFallsBackToStoredOne() {
        // A refresh time of 0 makes every later load stale, so each one goes to the server.
        server.mainConfig = mainConfig("home", refreshMinutes = 0)
        assertTrue(load().first)
        // The sleep lets the clock pass the stored copy's timestamp.
        Thread.sleep(5)

        // Same updatedAt: the server answers "not modified" with an empty body.
        server.mainConfig = mainConfig("changed", refreshMinutes = 0)
        assertStoredConfigKept(expectedRequests = 1)
        // The stored updatedAt is sent as t, so the server can answer "not modified".
        assertTrue(server.requests.last().contains("t=1700000000000"))

        // A 4xx is not retried.
        server.mainConfig = null
        // One request only, with no retry, and "home" survives.
        assertStoredConfigKept(expectedRequests = 1)

        // Unreachable: one try (maxFetchRetry 0), one at the storage URL, then the stored config.
        server.stop()
        // The server is stopped, so it records no requests, and the fetch still reports success
        // with the stored config.
        assertStoredConfigKept(expectedRequests = 0)
    }

    /**
     * Asserts that the fetch reports success, that the requests added match expectedRequests, and
     * that the placement is still home.
     */
    private fun assertStoredConfigKept(expectedRequests: Int) {
        val before = server.requests.size
        val (ok, provider) = load()
        assertTrue(ok)
        assertEquals(expectedRequests, server.requests.size - before)
        assertEquals("home", provider.getAdConfiguration()!!.config.placements.single().id)
    }
}
