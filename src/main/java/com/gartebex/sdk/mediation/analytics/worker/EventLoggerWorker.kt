/*
 * A WorkManager coroutine worker that uploads analytics events stored in a Room database to a
 * remote logging endpoint, in batches. enqueuePeriodicWork schedules one uniquely named periodic
 * run. Each run loads the stored remote configuration, sets the endpoint and chooses a batch size
 * from it. It then repeatedly reads the oldest batch from the DAO, uploads it, and deletes those
 * rows only after a successful upload.
 */
package com.gartebex.sdk.mediation.analytics.worker

import android.content.Context
import androidx.annotation.Keep
import androidx.room.Room
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.gartebex.sdk.mediation.AdConfigurationProvider
import com.gartebex.sdk.mediation.AdConfigurationProviderImpl
import com.gartebex.sdk.mediation.S3RemoteConfiguration
import com.gartebex.sdk.mediation.analytics.AnalyticsRestAdapterImpl
import com.gartebex.sdk.mediation.analytics.AnalyticsRestManager
import com.gartebex.sdk.mediation.analytics.AnalyticsRestManagerImpl
import com.gartebex.sdk.mediation.analytics.Event
import com.gartebex.sdk.mediation.analytics.EventUploadResult
import com.gartebex.sdk.mediation.analytics.Failure
import com.gartebex.sdk.mediation.analytics.Success
import com.gartebex.sdk.mediation.analytics.db.AnalyticsDatabase
import com.gartebex.sdk.mediation.analytics.db.PersistedEventDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.TimeUnit

@Keep
internal class EventLoggerWorker(
    context: Context,
    workerParameters: WorkerParameters
) : CoroutineWorker(context, workerParameters) {

    companion object {
        /**
         * Fallback batch size, used when the configuration gives no batch size or a value of zero
         * or less.
         */
        private const val BATCH_SIZE = 50
        private const val WORKER_NAME = "event_logger_worker"

        fun enqueuePeriodicWork(context: Context) {
            val workManager = WorkManager.getInstance(context)
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
            // The work repeats every 15 minutes and may run within the last minute of each period,
            // only while a network connection is available.
            val periodicWorkRequest = PeriodicWorkRequestBuilder<EventLoggerWorker>(15, TimeUnit.MINUTES, 1, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .setInitialDelay(10, TimeUnit.MINUTES)
                .build()
            // KEEP leaves an already scheduled request with this name in place, so repeated calls
            // do not reset its timing.
            workManager.enqueueUniquePeriodicWork(
                WORKER_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                periodicWorkRequest
            )
        }
    }

    private val analyticsDao: PersistedEventDao? by lazy {
        // Locking on AnalyticsDatabase means concurrent first accesses build the shared Room
        // instance only once; later workers reuse it.
        synchronized(AnalyticsDatabase) {
            if (AnalyticsDatabase.db == null) {
                AnalyticsDatabase.db =
                    Room.databaseBuilder(
                        context.applicationContext,
                        AnalyticsDatabase::class.java,
                        "gx_analytics_db"
                    )
                        .fallbackToDestructiveMigration()
                        .build()
            }
            return@synchronized AnalyticsDatabase.db?.eventsDao()
        }
    }

    private val analyticsRestManager: AnalyticsRestManager by lazy { AnalyticsRestManagerImpl() }

    private val remoteConfiguration = S3RemoteConfiguration()
    private val adConfigurationProvider: AdConfigurationProvider? by lazy { AdConfigurationProviderImpl(remoteConfiguration) }

    private suspend fun logEvent(events: List<Event>): EventUploadResult {
        return analyticsRestManager.logEventSynchronously(events)
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            // Loaded before the configuration lookups below, which go through a provider built on
            // this same remoteConfiguration.
            remoteConfiguration.loadStoredConfig(applicationContext)
            AnalyticsRestAdapterImpl.setLoggingEndpoint(adConfigurationProvider?.getAdConfiguration()?.config?.loggingEndPointUrl)
            // For example, a configured value of 20 gives batches of 20, while null or 0 gives 50.
            val batchSize = adConfigurationProvider?.getAdConfiguration()?.config?.logging?.batchSize?.takeIf { it > 0 } ?: BATCH_SIZE
            analyticsDao?.run {
                // Upload stored events batch by batch until none are left
                var events = getFirst(batchSize)
                // The loop ends when getFirst returns null or an empty list.
                while (events.isNullOrEmpty().not()) {
                    val logs = events?.map { it.log } ?: emptyList()
                    val ids = events?.map { it.id }?.toSet() ?: emptySet()
                    // On Failure the rows of this batch are not removed, so the retried run sends
                    // them again.
                    when (logEvent(logs)) {
                        is Failure -> return@withContext Result.retry()
                        is Success -> {
                            // Rows are deleted only after a successful upload; the next batch is
                            // then read from what remains.
                            removeIds(ids)
                            events = getFirst(batchSize)
                        }
                    }
                }
                // An unavailable DAO also counts as success, because nothing can be uploaded.
                Result.success()
            } ?: Result.success()
        } catch (e: Exception) {
            // Any exception from loading the configuration, the database or the upload ends this
            // run as a failure rather than a retry.
            Result.failure()
        }
    }
}
