package com.gartebex.sdk.mediation

import android.content.Context
import android.util.Log
import com.gartebex.sdk.mediation.analytics.AnalyticsRestAdapterImpl
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns without calling the listener when no ad configuration is available or the caller is
 * cancelled. Every other path, including a thrown exception, reports to the listener.
 */
internal suspend fun CoroutineScope.runSdkInitialization(
    manager: GarteBexMediationManager,
    context: Context,
    tag: String,
    testMode: Boolean,
    listener: InitializationListener?
) {
    // These hold the last partner reached in the loop, so the catch block can log it. Task
    // failures surface only at awaitAll, by which time this is the list's last partner.
    var sdkKey = ""
    var sdkName = ""

    try {
        // Fetch mediation config
        manager.fetchConfig(context)

        // Get current ad configuration
        val adConfig = manager.currentAdConfiguration() ?: return

        // Configure analytics endpoint
        AnalyticsRestAdapterImpl.setLoggingEndpoint(adConfig.config.loggingEndPointUrl)

        // Build list of initialization tasks (async since each one suspends waiting for callback)
        val initTasks = mutableListOf<Deferred<AdapterStatus>>()

        // Process each ad partner and prepare for concurrent initialization
        adConfig.config.adPartners.forEach { adPartnerRemote ->
            val sdk = adPartnerRemote.sdk
            sdkName = adPartnerRemote.name.toString()
            sdkKey = adPartnerRemote.settings.key

            // This check comes before isEnabled, so partners with an unknown type log a warning
            // even when disabled.
            if (sdk == null) {
                AdLogger.logEvent(
                    reqId       = tag,
                    eventType    = EventType.WARNING,
                    sdk          = sdk,
                    extraParams = buildMap {
                        put("message", "Not able to find SDK type")
                        put("cause", "Ad Partner type not found")
                        put("sdkName", sdkName)
                    }
                )
                return@forEach
            }
            // Disabled partners are skipped silently, with no adapter stored and no status
            // reported.
            if (!adPartnerRemote.isEnabled) return@forEach

            // Create adapter using factory
            val adapter = MediationAdapterFactory.createAdapter(sdk)
            if (adapter == null) {
                AdLogger.logEvent(
                    reqId       = tag,
                    eventType    = EventType.WARNING,
                    sdk          = sdk,
                    extraParams = buildMap {
                        put("message", "Not able to create adapter")
                        put("cause", "Adapter not found in SDK")
                        put("sdkName", sdkName)
                    }
                )
                return@forEach
            }
            // Store adapter for future use
            manager.adaptersBySdk[sdk] = adapter

            // Initialize adapter with callback
            AdLogger.logEvent(
                reqId    = tag,
                eventType = EventType.INIT_REQUEST,
                sdk       = sdk,
                extraParams = buildMap { put("sdkKey", sdkKey) }
            )
            // The arguments are positional, so their order must match the MediationConfiguration
            // constructor.
            val mediationConfiguration = MediationConfiguration(
                sdkKey,
                adPartnerRemote.isInitialized,
                adPartnerRemote.settings.integrationVersion,
                testMode,
                adPartnerRemote.contentRating,
                adPartnerRemote.settings.contentVideoUrl,
                adPartnerRemote.settings.cacheVideo,
                adPartnerRemote.settings.mute
            )
            // Runs in the manager's own scope
            val initTask = manager.async {
                // These tasks are children of the manager's scope, not this one, so cancelling
                // this caller does not cancel them.
                initializeAdapter(
                    adapter = adapter,
                    context = context,
                    configuration = mediationConfiguration,
                    sdk = sdk
                )
            }
            // With no eligible partners, awaitAll returns an empty list at once and the listener
            // gets no statuses.
            initTasks.add(initTask)
        }

        // Store targeting values by key
        manager.targetingConfig?.targetingValues?.forEach { targetingObject ->
            Log.d("log", targetingObject.toString())
            // A duplicate key overwrites the earlier entry. Targeting is stored before awaiting,
            // while adapters are still initializing.
            manager.targetingRules[targetingObject.key] = targetingObject
        }

        // Wait for all adapter initializations to complete in parallel
        val adapterStatuses = initTasks.awaitAll()

        // Notify overall initialization complete on main thread
        withContext(Dispatchers.Main) {
            notifyInitializationComplete(listener, adapterStatuses, manager, context, adConfig)
        }

    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        // A failed start reports every stored adapter as not initialized.
        listener?.onInitializationComplete(
            manager.adaptersBySdk.entries.map { (sdk, _) ->
                AdapterStatus(
                    adapterName = sdk.name,
                    initialized = false
                )
            }
        )
        AdLogger.logEvent(
            reqId       = tag,
            eventType    = EventType.EXCEPTION,
            extraParams = buildMap {
                put("message", t.message ?: "")
                // Yields "null" when there is no cause.
                put("cause", t.cause.toString())
                // Truncated to 200 characters to keep the event small.
                put("stackTrace", t.stackTraceToString().take(200))
                put("sdkKey", sdkKey)
                put("sdkName", sdkName)
            }
        )
    }
}

/**
 * Reports the adapters' statuses to the host, then preloads the ads that the preload-on-init
 * experiment chose.
 */
internal fun notifyInitializationComplete(
    listener: InitializationListener?,
    adapterStatuses: List<AdapterStatus>,
    manager: GarteBexMediationManager,
    context: Context,
    adConfiguration: AdConfiguration,
) {
    listener?.onInitializationComplete(adapterStatuses)
    manager.launch { manager.preloadAds(context, adConfiguration) }
}
