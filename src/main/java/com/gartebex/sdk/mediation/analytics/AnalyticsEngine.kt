/*
 * Filters analytics events against the ad configuration's logging settings. Each accepted event is
 * either sent at once through the REST manager or stored in a Room table and later uploaded in
 * batches. In the stored path, logEvent schedules the periodic worker once per engine and launches
 * an IO coroutine that inserts the event. When the stored count reaches the batch size, that
 * coroutine sends batches until the table is empty or a send fails. A mutex serializes these
 * coroutines within one engine, and the database is shared through AnalyticsDatabase.db.
 */
package com.gartebex.sdk.mediation.analytics

import android.content.Context
import android.util.Log
import androidx.room.Room
import com.gartebex.sdk.mediation.AdConfigurationProvider
import com.gartebex.sdk.mediation.AdConfigurationProviderImpl
import com.gartebex.sdk.mediation.Logging
import com.gartebex.sdk.mediation.analytics.db.AnalyticsDatabase
import com.gartebex.sdk.mediation.analytics.db.PersistedEvent
import com.gartebex.sdk.mediation.analytics.db.PersistedEventDao
import com.gartebex.sdk.mediation.analytics.worker.EventLoggerWorker
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class AnalyticsEngine(
    context: Context,
    analyticsRestManager: AnalyticsRestManagerImpl,
    adConfigurationProvider: AdConfigurationProviderImpl,
) : Analytics, CoroutineScope {
    private val context: Context = context
    private val analyticsRestManager: AnalyticsRestManager = analyticsRestManager
    private val adConfigurationProvider: AdConfigurationProvider = adConfigurationProvider
    private val mutex = Mutex()
    private val job: CompletableJob = Job()
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    /**
     * Read once on first use; a null result is cached too, so logging stays off for this instance.
     */
    private val loggingConfig by lazy {
        adConfigurationProvider.getAdConfiguration()?.config?.logging
    }

    /**
     * First touched inside the launched coroutine, so the database is opened on the IO dispatcher.
     */
    private val eventDao by lazy { openEventDao() }

    /**
     * compareAndSet lets only the first caller enqueue the periodic work for this engine.
     */
    private val workerScheduled = AtomicBoolean(false)

    private fun openEventDao(): PersistedEventDao? {
        // Locking on AnalyticsDatabase makes the check-and-build atomic, so concurrent engines
        // reuse one database.
        val db = synchronized(AnalyticsDatabase) {
            return@synchronized AnalyticsDatabase.db ?: run {
                AnalyticsDatabase.db = Room.databaseBuilder(
                    context.applicationContext,
                    AnalyticsDatabase::class.java,
                    "gx_analytics_db"
                ).fallbackToDestructiveMigration().build()

                return@run AnalyticsDatabase.db
            }
        }

        return db?.eventsDao()
    }

    private suspend fun maybeUploadEventsImmediately(logging: Logging, event: Event) {
        mutex.withLock {
            eventDao?.insert(PersistedEvent(log = event, timestamp = System.currentTimeMillis()))
            // A null, zero or negative batchSize falls back to 50; for example, 0 gives 50 and 20
            // gives 20.
            val batchSize = if (logging.batchSize != null && logging.batchSize > 0) {
                logging.batchSize
            } else {
                50
            }

            val eventCount = eventDao?.getCount() ?: return

            // With a batch size of 50, storing the 49th event sends nothing, and storing the 50th
            // starts the upload.
            if (eventCount < batchSize) return

            try {
                var firstEventsInDb = eventDao?.getFirst(batchSize = batchSize)

                var toSend = firstEventsInDb ?: return

                // Rows are removed only on Success, so 120 stored rows with a batch size of 50 go
                // out as 50, 50 and then 20.
                while (toSend.isNotEmpty()) {
                    val (logs, ids) = toSend.map { Pair(it.log, it.id) }.unzip()

                    when (analyticsRestManager.logEventSynchronously(logs)) {
                        is Success -> eventDao?.removeIds(ids.toSet())
                        is Failure -> {
                            Log.d("AnalyticsEngine", "Failure to upload event")
                            // The same batch would be fetched again; stop until the next event.
                            return
                        }
                    }

                    firstEventsInDb = eventDao?.getFirst(batchSize = batchSize)

                    toSend = firstEventsInDb ?: return
                }
            } catch (e: Exception) {
                Log.d("AnalyticsEngine", "Failure to upload event")
            }
        }
    }

    override fun logEvent(event: Event) {
        val logging = loggingConfig
        // A missing configuration or disabled logging drops the event without storing it.
        if (logging == null || !logging.isLogEnabled) return

        val eventType = event.eventType.name
        val adType = event.adType

        // An absent or empty list allows every event type.
        val doesContainEvent =
            logging.enabledAdEventTypes.isNullOrEmpty() || logging.enabledAdEventTypes.contains(eventType)

        // The map is keyed by event type name; a missing map or entry allows every ad type.
        val doesContainAdType = logging.enabledAdTypes?.get(eventType)?.contains(adType) ?: true

        if (doesContainEvent && doesContainAdType) {
            // Immediate mode skips the database, the mutex and the worker.
            if (logging.uploadImmediately) {
                analyticsRestManager.logEvent(event)
            } else {
                if (workerScheduled.compareAndSet(false, true)) {
                    EventLoggerWorker.enqueuePeriodicWork(context)
                }
                launch {
                    maybeUploadEventsImmediately(logging, event)
                }
            }
        }
    }
}
