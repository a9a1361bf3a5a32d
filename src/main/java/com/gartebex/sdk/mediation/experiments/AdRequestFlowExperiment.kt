/*
 * Assigns, per key and experiment, whether ad requests run in parallel or sequentially, and
 * remembers that choice. A Room DAO, created lazily over one shared database, stores each random
 * draw with an expiry time. Later calls look up the stored code at the current time; when that
 * lookup gives null, they delete the row and return null.
 */
package com.gartebex.sdk.mediation.experiments

import android.content.Context
import androidx.room.Room
import com.gartebex.sdk.mediation.Experiment
import com.gartebex.sdk.mediation.database.ExperimentDao
import com.gartebex.sdk.mediation.database.ExperimentEntity
import com.gartebex.sdk.mediation.database.GarteBexDatabase
import java.util.concurrent.TimeUnit

internal class AdRequestFlowExperiment(private val context: Context) : ExperimentManager {
    /**
     * When this is null, getExperiment returns null without reading or writing storage.
     */
    private val experimentDao: ExperimentDao? by lazy { createExperimentDao() }

    private fun createExperimentDao(): ExperimentDao? {
        // Lazily creates the shared database instance
        val database = synchronized(GarteBexDatabase) {
            // Locking on GarteBexDatabase stops concurrent callers from each building their own
            // database.
            if (GarteBexDatabase.db == null) {
                GarteBexDatabase.db = Room.databaseBuilder(
                    context.applicationContext,
                    GarteBexDatabase::class.java,
                    "gx_db"
                ).fallbackToDestructiveMigration().build()
            }
            GarteBexDatabase.db
        }
        return database?.experimentDao()
    }

    suspend fun getExperiment(key: String, experiment: Experiment): String? {
        if (!experiment.isEnabled) return null
        val dao = experimentDao ?: return null
        val experimentExists = dao.isExperimentExists(key, experiment.id) != 0

        return if (!experimentExists) {
            val now = System.currentTimeMillis()
            val expiryInMs =
                now + TimeUnit.MINUTES.toMillis(experiment.durationInMinutes)

            // Experiment value is the threshold for choosing the sequential strategy
            val value = try {
                val r = Math.random()
                // With value "0.3", r = 0.7 exceeds it and gives "P", while r = 0.2 gives "S", so
                // the value is roughly the sequential share; a null or unparsable value falls back
                // to 0.5.
                if (r > (experiment.value?.toFloatOrNull() ?: 0.5f)) AdRequestStrategy.PARALLEL.value else AdRequestStrategy.SEQUENTIAL.value
            } catch (e: Throwable) {
                if (Math.random() > 0.5) AdRequestStrategy.PARALLEL.value else AdRequestStrategy.SEQUENTIAL.value
            }
            dao.insert(ExperimentEntity(key = key, experimentId = experiment.id, value = value, expiryInMs = expiryInMs))
            value
        } else {
            // The row is removed here so that the next call makes a fresh draw.
            dao.getExperimentValueOrNull(key, experiment.id, System.currentTimeMillis()) ?: run {
                dao.removeExperiment(key, experiment.id)
                null
            }
        }
    }
}
