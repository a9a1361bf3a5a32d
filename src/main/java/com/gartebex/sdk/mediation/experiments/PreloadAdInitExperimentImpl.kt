/*
 * Records how often each placement and ad unit pair is viewed in a Room table, letting counts
 * decay over time, and reads the top entries back when an experiment's JSON value is parsed. Each
 * read first calls isWithinCoolDown, which keeps one cooldown end time in the preference store.
 * The first read stores now plus the configured minutes and goes ahead. Later reads return null
 * until that time has passed, and after that they go ahead without the time being reset. The
 * database is kept in GarteBexDatabase.db so that every instance shares it.
 */
package com.gartebex.sdk.mediation.experiments

import android.content.Context
import androidx.annotation.Keep
import androidx.room.Room
import com.google.gson.Gson
import com.gartebex.sdk.mediation.AdCacheMap
import com.gartebex.sdk.mediation.AdRequestConfiguration
import com.gartebex.sdk.mediation.Experiment
import com.gartebex.sdk.mediation.PreferenceStore
import com.gartebex.sdk.mediation.PreferenceStoreImpl
import com.gartebex.sdk.mediation.database.GarteBexDatabase
import com.gartebex.sdk.mediation.database.PlacementViewDao
import com.gartebex.sdk.mediation.database.PlacementViewEntity
import java.util.Calendar
import java.util.concurrent.TimeUnit
import kotlin.math.exp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PreloadAdInitExperimentImpl(
    private val context: Context
) : PreloadAdInitExperiment {

    /**
     * The check and the assignment run under a lock on GarteBexDatabase, so the database is built
     * at most once across threads and instances. If db is still null, this is null and every DAO
     * call below does nothing.
     */
    private val placementDao: PlacementViewDao? by lazy {
        val database = synchronized(GarteBexDatabase) {
            if (GarteBexDatabase.db == null) {
                GarteBexDatabase.db = Room.databaseBuilder(
                    context.applicationContext,
                    GarteBexDatabase::class.java,
                    "gx_db"
                ).fallbackToDestructiveMigration().build()
            }
            GarteBexDatabase.db
        }
        database?.placementViewDao()
    }
    private val preferenceStore: PreferenceStore by lazy { PreferenceStoreImpl(context) }
    private val gson: Gson by lazy { Gson() }

    @Keep
    data class PreloadAdInitExperimentValue(
        val limit: Int,
        val adapters: String,
        val coolDownPeriodInMinutes: Long
    )

    /**
     * Returns null when the experiment is disabled or the cooldown is running. Otherwise it groups
     * the DAO's top rows, up to limit, by placementId, and groupBy keeps the DAO's order within
     * each group. With no DAO the result is an empty map.
     */
    override suspend fun getTopAdUnitIdsGroupedByPlacement(experiment: Experiment): Map<String, List<PlacementViewEntity>>? {
        if (!experiment.isEnabled) return null

        return withContext(Dispatchers.IO) {
            val configValue = gson.fromJson(
                experiment.value,
                PreloadAdInitExperimentValue::class.java
            )
            // The label exits only the withContext block, so the whole function returns null.
            if (isWithinCoolDown(configValue.coolDownPeriodInMinutes)) return@withContext null
            (placementDao?.getTopAdUnitIdsGroupedByPlacement(configValue.limit)
                ?: emptyList()).groupBy { it.placementId }
        }
    }

    /**
     * Uses the same cooldown gate as above but returns placement ids, and gives null when there is
     * no DAO.
     */
    private suspend fun getTopViewedPlacements(experiment: Experiment): List<String>? =
        withContext(Dispatchers.IO) {
            val configValue = gson.fromJson(
                experiment.value,
                PreloadAdInitExperimentValue::class.java
            )
            if (isWithinCoolDown(configValue.coolDownPeriodInMinutes)) return@withContext null
            placementDao?.getTopPlacements(configValue.limit)
        }

    /**
     * A stored value of 0 means no cooldown has started yet. For 30 minutes, 1,800,000 ms is added
     * to now. The result is true only while now is at or before the stored end.
     */
    private fun isWithinCoolDown(coolDownPeriodInMinutes: Long): Boolean {
        val cooldownEndTimeInMillis =
            preferenceStore.getLong("perloadAdExperimentCoolDownPeriod")
        if (cooldownEndTimeInMillis == 0L) {
            preferenceStore.putLong(
                "perloadAdExperimentCoolDownPeriod",
                System.currentTimeMillis() + TimeUnit.MILLISECONDS.convert(
                    coolDownPeriodInMinutes,
                    TimeUnit.MINUTES
                )
            )
            return false
        } else if (System.currentTimeMillis() > cooldownEndTimeInMillis) return false
        return true
    }

    /**
     * The first view of a pair inserts a count of 1.0. Later views decay the stored count and then
     * add one.
     */
    override suspend fun incrementViewCount(map: AdCacheMap, experiment: Experiment, config: AdRequestConfiguration) {
        if (!experiment.isEnabled) return
        withContext(Dispatchers.IO) {
            return@withContext placementDao?.let { dao ->
                val currentTime = Calendar.getInstance().timeInMillis
                val placementViewEntity =
                    dao.getPlacementAndAdUnit(map.placementId, map.adUnitId).firstOrNull()

                // Both timestamps are divided by decayRateInDays in milliseconds, and the count is
                // divided by e raised to their difference. If that difference is 1, a count of 4.0
                // becomes 4/e + 1 ≈ 2.47. If it is 0, the count just gains 1.
                if (placementViewEntity == null) dao.insert(
                    PlacementViewEntity(
                        adUnitId = map.adUnitId,
                        placementId = map.placementId,
                        viewCount = 1.0,
                        lastViewTime = currentTime,
                        config = config
                    )
                )
                else {
                    // Decay the stored count by the whole decay periods elapsed, then count this view.
                    val updatedViewCount =
                        placementViewEntity.viewCount / exp(
                            (currentTime /
                                    (experiment.decayRateInDays * 86400000) -
                                    placementViewEntity.lastViewTime /
                                    (experiment.decayRateInDays * 86400000)).toDouble()
                        ) + 1
                    // The new count is saved with currentTime as lastViewTime, so the next decay
                    // is measured from this view. The latest config is saved with it.
                    dao.updateViewCount(
                        map.placementId,
                        map.adUnitId,
                        updatedViewCount,
                        currentTime,
                        config
                    )
                }
            }
        }
    }

    /**
     * Unlike the other DAO calls, this runs on the caller's dispatcher.
     */
    override suspend fun deletePlacement(placementId: String) {
        placementDao?.deletePlacement(placementId)
    }
}
