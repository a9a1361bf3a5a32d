/*
 * Drives AdLogger end to end against a StandInServer that serves the config and collects uploaded
 * event batches. Each test's start loads a config through S3RemoteConfiguration with the given
 * logging block, points the logging endpoint at the server's /events and wires an AnalyticsEngine
 * and AnalyticsHelper into AdLogger. setUp points the "gartebex.configServer" property at the
 * server, empties the remote config tables, drops the held AnalyticsDatabase and installs a test
 * WorkManager, so no config or event from an earlier test is reused. The tests check event-type
 * and ad-type filtering, batching by batchSize, immediate upload, and that events whose upload
 * failed are later sent by EventLoggerWorker.
 */
package com.gartebex.sdk.mediation

import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.gartebex.sdk.mediation.analytics.AdIdentifierHelper
import com.gartebex.sdk.mediation.analytics.AnalyticsEngine
import com.gartebex.sdk.mediation.analytics.AnalyticsHelper
import com.gartebex.sdk.mediation.analytics.AnalyticsRestAdapterImpl
import com.gartebex.sdk.mediation.analytics.AnalyticsRestManagerImpl
import com.gartebex.sdk.mediation.analytics.db.AnalyticsDatabase
import com.gartebex.sdk.mediation.analytics.worker.EventLoggerWorker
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
class AnalyticsTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: StandInServer

    @Before
    fun setUp() {
        server = StandInServer()
        System.setProperty("gartebex.configServer", server.url)
        // The clear runs on its own thread, and join makes the test wait until the tables are
        // empty.
        thread { RemoteConfigDatabase.getDatabase(context)!!.clearAllTables() }.join()
        AnalyticsDatabase.db = null
        // Gives any code that schedules work a WorkManager in this process.
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("gartebex.configServer")
    }

    /** Loads a config with these logging settings and sets AdLogger up as the start does. */
    private fun start(logging: String) {
        // The logging block is spliced in as raw JSON, so callers pass the text of a JSON object.
        server.mainConfig = JsonParser.parseString("""
            {"id": "cfg", "updatedAt": 1, "config": {"placements": [], "adPartners": [],
             "loggingEndPointUrl": "${server.url}/events", "logging": $logging}}
        """).asJsonObject
        val remote = S3RemoteConfiguration()
        // The fetch must succeed, because the provider built next reads the config it stored.
        assertTrue(runBlocking { remote.fetch(context) })
        val provider = AdConfigurationProviderImpl(remote)
        // The endpoint is set from the loaded config before the engine is built, so uploads go to
        // this server.
        AnalyticsRestAdapterImpl.setLoggingEndpoint(provider.getAdConfiguration()!!.config.loggingEndPointUrl)
        AdLogger.analyticsEngine = AnalyticsEngine(context, AnalyticsRestManagerImpl(), provider)
        AdLogger.analyticsHelper = AnalyticsHelper(context, AdIdentifierHelper(context))
    }

    private fun impression(placement: String) =
        AdLogger.logEvent("req-$placement", EventType.AD_IMPRESSION, AdType.BANNER, placement, "unit-1", SDK.GAM)

    /**
     * The batches of this test's events. An engine of an earlier test class may still flush the
     * events it stored to the one logging endpoint, which is now this test's.
     */
    private fun batches() = server.eventBatches.filter { batch ->
        batch.all { it.asJsonObject["placementId"]?.takeIf { id -> id.isJsonPrimitive }?.asString in setOf("first", "second", "third") }
    }

    /**
     * Polls for up to 5 s until at least count batches arrive, then waits 100 ms longer, so an
     * extra late batch would still be seen and fail the equality check.
     */
    private fun awaitBatches(count: Int) {
        val deadline = System.currentTimeMillis() + 5_000
        while (batches().size < count && System.currentTimeMillis() < deadline) Thread.sleep(20)
        Thread.sleep(100)
        assertEquals(count, batches().size)
    }

    @Test
    fun eventsAreFilteredAndUploadedInBatches() {
        start("""{"isLogEnabled": true, "enabledAdEventTypes": ["AD_IMPRESSION", "AD_CLICKED"],
                  "enabledAdTypes": {"AD_CLICKED": ["BANNER"]}, "batchSize": 2}""")
        // AD_REQUEST is not in enabledAdEventTypes, and AD_CLICKED is enabled only for BANNER, so
        // this event and the interstitial click are dropped. That leaves the three impressions:
        // with batchSize 2, two of them make one upload and the third waits, so exactly one batch
        // is expected.
        AdLogger.logEvent("r", EventType.AD_REQUEST, AdType.BANNER, "home", "unit-1", SDK.GAM)
        AdLogger.logEvent("r", EventType.AD_CLICKED, AdType.INTERSTITIAL, "home", "unit-1", SDK.GAM)
        impression("first")
        impression("second")
        impression("third")

        awaitBatches(1)
        // Events are stored concurrently, so which two of the three make the batch is not fixed.
        val batch = batches().single()
        val placements = batch.map { it.asJsonObject["placementId"].asString }
        assertEquals(2, placements.toSet().size)
        assertTrue(listOf("first", "second", "third").containsAll(placements))
        val event = batch.first().asJsonObject
        assertEquals("AD_IMPRESSION", event["eventType"].asString)
        assertEquals("BANNER", event["adType"].asString)
        assertTrue(event["sessionId"].asString.isNotEmpty())
    }

    @Test
    fun uploadImmediatelySendsEachEventAtOnce() {
        // An empty enabledAdEventTypes list still lets the impressions through, and
        // uploadImmediately sends each one as its own batch of one.
        start("""{"isLogEnabled": true, "enabledAdEventTypes": [], "uploadImmediately": true}""")
        impression("first")
        impression("second")
        awaitBatches(2)
        assertEquals(listOf(1, 1), batches().map { it.size() })
    }

    @Test
    fun failedUploadKeepsEventsForTheWorker() {
        start("""{"isLogEnabled": true, "enabledAdEventTypes": [], "batchSize": 1}""")
        // The endpoint is replaced after the config is loaded, so every upload attempt fails while
        // the stored config still names /events.
        AnalyticsRestAdapterImpl.setLoggingEndpoint("${server.url}/missing")
        impression("first")
        impression("second")
        // With batchSize 1 each impression is tried at once; the 300 ms lets both attempts fail
        // before checking that nothing arrived.
        Thread.sleep(300)
        assertEquals(0, batches().size)

        // The worker reads the stored config, so it knows the endpoint and the batch size.
        val worker = TestListenableWorkerBuilder<EventLoggerWorker>(context).build()
        assertTrue(runBlocking { worker.doWork() } is androidx.work.ListenableWorker.Result.Success)
        // Each event arrives in a batch of its own, matching batchSize 1.
        assertEquals(setOf("first", "second"), batches().map { it.single().asJsonObject["placementId"].asString }.toSet())
    }
}
