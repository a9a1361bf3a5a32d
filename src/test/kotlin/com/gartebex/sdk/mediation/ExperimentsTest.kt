/*
 * Tests two experiments that keep their state in GarteBexDatabase. AdRequestFlowExperiment draws
 * "S" or "P" for each placement and keeps the draw until its durationInMinutes ends.
 * PreloadAdInitExperimentImpl keeps view counts for each placement and ad unit that decay with
 * age, and returns the top units of each placement. setUp clears the held GarteBexDatabase
 * instance before each test.
 */
package com.gartebex.sdk.mediation

import com.gartebex.sdk.mediation.database.GarteBexDatabase
import com.gartebex.sdk.mediation.database.PlacementViewEntity
import com.gartebex.sdk.mediation.experiments.AdRequestFlowExperiment
import com.gartebex.sdk.mediation.experiments.PreloadAdInitExperimentImpl
import kotlin.math.exp
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExperimentsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        GarteBexDatabase.db = null
    }

    private fun flow(value: String, minutes: Long = 60) =
        Experiment("adRequestFlowExp", isEnabled = true, value = value, durationInMinutes = minutes)

    @Test
    fun flowDrawIsStoredUntilItExpires() = runBlocking {
        val experiment = AdRequestFlowExperiment(context)
        // The value is the share of SEQUENTIAL: 1 always draws it, 0 never does.
        assertEquals("S", experiment.getExperiment("home", flow("1")))
        // The stored "S" draw for "home" wins over the new value "0" while it has not expired.
        assertEquals("S", experiment.getExperiment("home", flow("0")))
        // A placement with no stored draw draws anew; with value "0" that gives "P".
        assertEquals("P", experiment.getExperiment("other", flow("0")))

        // An expired draw is removed and gives null (the manager then loads in parallel); the
        // next call draws again.
        assertEquals("S", experiment.getExperiment("short", flow("1", minutes = 0)))
        // With a zero-minute duration, a 2 ms wait puts the stored draw past its expiry.
        Thread.sleep(2)
        assertNull(experiment.getExperiment("short", flow("0")))
        assertEquals("P", experiment.getExperiment("short", flow("0")))
    }

    private val preload = Experiment(
        "preloadAdOnInitExperiment", isEnabled = true, decayRateInDays = 1,
        value = """{"limit": 2, "adapters": "GAM", "coolDownPeriodInMinutes": 60}""",
    )

    private fun request(placement: String) = AdRequestConfiguration(placement, context)

    @Test
    fun viewCountsGrowAndDecayPerPeriod() = runBlocking {
        val experiment = PreloadAdInitExperimentImpl(context)
        val unit = AdCacheMap("unit-1", "home", "GAM")
        experiment.incrementViewCount(unit, preload, request("home"))
        experiment.incrementViewCount(unit, preload, request("home"))
        val dao = GarteBexDatabase.db!!.placementViewDao()
        // Two increments from no row give a count of 2.0.
        assertEquals(2.0, dao.getPlacementAndAdUnit("home", "unit-1").single().viewCount, 0.0)

        val twoDaysAgo = System.currentTimeMillis() - 2 * 86_400_000L
        dao.insert(PlacementViewEntity("unit-2", "home", 2.0, twoDaysAgo, request("home")))
        experiment.incrementViewCount(AdCacheMap("unit-2", "home", "GAM"), preload, request("home"))
        // The stored 2.0 is two days old and decays at a rate of 1 per day: 2·e^-2 ≈ 0.271, plus 1
        // for this view ≈ 1.271.
        assertEquals(2.0 / exp(2.0) + 1, dao.getPlacementAndAdUnit("home", "unit-2").single().viewCount, 1e-9)
    }

    @Test
    fun topAdUnitsComeGroupedAndLimitedOutsideTheCoolDown() = runBlocking {
        val experiment = PreloadAdInitExperimentImpl(context)
        experiment.deletePlacement("none")
        val dao = GarteBexDatabase.db!!.placementViewDao()
        val now = System.currentTimeMillis()
        listOf("a" to 5.0, "b" to 3.0, "c" to 1.0).forEach { (unit, views) ->
            dao.insert(PlacementViewEntity(unit, "home", views, now, request("home")))
        }
        dao.insert(PlacementViewEntity("d", "feed", 1.0, now, request("feed")))

        // With limit 2, "home" keeps "a" (5.0) and "b" (3.0) in descending order and drops "c";
        // "feed" has only "d".
        val top = experiment.getTopAdUnitIdsGroupedByPlacement(preload)!!
        assertEquals(listOf("a", "b"), top["home"]!!.map { it.adUnitId })
        // Each returned unit carries the request configuration stored with its row.
        assertEquals("home", top["home"]!!.first().config.placement)
        assertEquals(listOf("d"), top["feed"]!!.map { it.adUnitId })
        // The first call starts the cool-down.
        assertNull(experiment.getTopAdUnitIdsGroupedByPlacement(preload))
    }
}
