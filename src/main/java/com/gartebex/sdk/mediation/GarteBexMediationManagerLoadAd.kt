/*
 * Loads an ad for one request by first waiting for configuration fetch and initialization, then
 * checking every custom targeting key and value against format patterns and the per-key allow or
 * block rules. The first failed check is reported once to the listener and logged, and the request
 * then stops. If every check passes, the placement is looked up in the current configuration and
 * handed to the plain or retrying placement loader. Every log event for the request shares one
 * generated id. When the configuration sets loadAdSequential, the whole request runs while holding
 * requestMutex.
 */
package com.gartebex.sdk.mediation

import android.util.Log
import com.gartebex.sdk.mediation.analytics.ULID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.withLock
import java.util.Locale

internal suspend fun GarteBexMediationManager.loadAdForRequest(
    configuration: AdRequestConfiguration,
    listener: MediationAdListener
) {
    awaitConfigFetch()
    awaitInitialization()
    val currentAdConfig = currentAdConfiguration()
    val configData = currentAdConfig?.config
    // The flag is false unless it is explicitly true, so a missing configuration or missing config
    // data means the request is not serialized.
    val isSequential = configData?.loadAdSequential == true

    // The labelled lambda lets each failure return out of this block only, so the caller still
    // leaves withLock normally and the mutex is released.
    val loadAdSuspend: suspend () -> Unit = loadAdSuspend@{
        // A new id is made for each attempt, and every event logged below carries it so the events
        // can be grouped together.
        val requestId = ULID.generate()
        try {
            AdLogger.logEvent(
                reqId = requestId,
                eventType = EventType.AD_OPPORTUNITY,
                placementId = configuration.placement
            )

            // Checks stop at the first failure, so the order in which the map is iterated decides
            // which error gets reported.
            for ((key, value) in configuration.customTargetingValues) {
                Log.d("log","key = $key value = $value")
                // The key's format is checked before any of its values, so a bad key is reported
                // even when its values are also bad.
                if (!targetingKeyRegex.matches(key)) {
                    listener.onFailure(AdError(4, targetingKeyError))
                    AdLogger.logEvent(
                        reqId = requestId,
                        eventType = EventType.AD_TARGETING,
                        placementId = configuration.placement,
                        extraParams = buildMap {
                            put("error", targetingKeyError)
                            put("targeting key", key)
                            // This logs the whole value collection as one string, because the key
                            // failed before any single value was looked at.
                            put("targeting value", value.toString())
                        }
                    )
                    return@loadAdSuspend
                }
                // An empty value collection passes this check, and also passes the allow and block
                // rules below.
                for (targetingValue in value) {
                    if (!targetingValueRegex.matches(targetingValue)) {
                        listener.onFailure(
                            AdError(
                                4,
                                targetingValueError
                            )
                        )
                        AdLogger.logEvent(
                            reqId = requestId,
                            eventType = EventType.AD_TARGETING,
                            placementId = configuration.placement,
                            extraParams = buildMap {
                                put("error", targetingValueError)
                                put("targeting key", key)
                                put("targeting value", targetingValue)
                            }
                        )
                        return@loadAdSuspend
                    }
                }
                // The rule is looked up by the key exactly as given, and keys without a rule
                // accept any value that matched the pattern.
                val targetingRule = targetingRules[key]
                if (targetingRule != null) {
                    if (targetingRule.type == TargetingType.BLOCK) {
                        for (targetingValue in value) {
                            // Values are lowercased with Locale.ROOT before lookup, so stored rule
                            // values must be lowercase to match; for example, "Sports" is compared
                            // as "sports".
                            if (targetingRule.values?.contains(
                                    targetingValue.lowercase(
                                        Locale.ROOT
                                    )
                                ) == true
                            ) {
                                listener.onFailure(
                                    AdError(
                                        4,
                                        "Targeting Value Blocked"
                                    )
                                )
                                AdLogger.logEvent(
                                    reqId = requestId,
                                    eventType = EventType.AD_TARGETING,
                                    placementId = configuration.placement,
                                    extraParams = buildMap {
                                        put("error", "Targeting Value Blocked")
                                        put("targeting key", key)
                                        put("targeting value", targetingValue)
                                    }
                                )
                                return@loadAdSuspend
                            }
                        }
                    } else if (targetingRule.type == TargetingType.ALLOW) {
                        for (targetingValue in value) {
                            // Because of != true, an ALLOW rule whose values list is null rejects
                            // every value, while a BLOCK rule with a null list blocks nothing.
                            if (targetingRule.values?.contains(
                                    targetingValue.lowercase(
                                        Locale.ROOT
                                    )
                                ) != true
                            ) {
                                listener.onFailure(
                                    AdError(
                                        4,
                                        "Targeting Value Not in Enabled List"
                                    )
                                )
                                AdLogger.logEvent(
                                    reqId = requestId,
                                    eventType = EventType.AD_TARGETING,
                                    placementId = configuration.placement,
                                    extraParams = buildMap {
                                        put("error", "Targeting Value Not in Enabled List")
                                        put("targeting key", key)
                                        put("targeting value", targetingValue)
                                    }
                                )
                                return@loadAdSuspend
                            }
                        }
                    }
                }
            }

            // The configuration is read again here, rather than reusing currentAdConfig, so the
            // placement lookup uses whatever configuration is current after validation.
            val adConfig = currentAdConfiguration()
            if (adConfig != null) {
                val placement = findPlacement(adConfig, configuration.placement)
                if (placement != null) {
                    if (placement.retryCount != null) {
                        // Any non-null retryCount selects the retrying loader, and a missing
                        // timeout falls back to 1000.
                        val retryTimeout = placement.retryTimeout ?: 1000L
                        loadAdsForPlacementWithRetry(
                            configuration,
                            listener,
                            placement,
                            requestId,
                            retryTimeout
                        )
                    } else {
                        loadAdsForPlacement(
                            configuration,
                            listener,
                            placement,
                            requestId
                        )
                    }
                } else {
                    // The error codes used here are 1 for no configuration, 2 for a missing
                    // placement, 3 for no fill, 4 for targeting failures and 6 for any other
                    // exception; errorLog repeats the code as a string.
                    listener.onFailure(AdError(2, "Placement not found"))
                    AdLogger.logEvent(
                        reqId = requestId,
                        eventType = EventType.AD_REQUEST,
                        placementId = configuration.placement,
                        extraParams = buildMap { put("errorLog", "2") }
                    )
                }
            } else {
                listener.onFailure(AdError(1, "Config not found"))
                AdLogger.logEvent(
                    reqId = requestId,
                    eventType = EventType.AD_REQUEST,
                    placementId = configuration.placement,
                    extraParams = buildMap { put("errorLog", "1") }
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation propagates and is not reported as
            // an SDK error, which is why this catch comes before the Throwable catch.
            throw e
        } catch (e: Throwable) {
            // Only an exception whose message is exactly this text becomes "No Fill"; any other
            // throwable becomes code 6, and both are logged as EXCEPTION.
            if (e.message == "Unsupported ad type") {
                listener.onFailure(AdError(3, "No Fill"))
            } else {
                listener.onFailure(AdError(6, "Internal SDK Error"))
            }
            AdLogger.logEvent(
                reqId = requestId,
                eventType = EventType.EXCEPTION,
                placementId = configuration.placement,
                extraParams = buildMap {
                    // A null message or cause is logged as the text "null".
                    put("message", e.message.toString())
                    put("cause", e.cause.toString())
                    put("stackTrace", e.stackTraceToString())
                }
            )
        }
    }

    // Sequential loading serializes whole requests through the shared mutex
    if (isSequential) {
        requestMutex.withLock {
            loadAdSuspend()
        }
    } else {
        // Without the flag, concurrent requests run their validation and loading at the same time.
        loadAdSuspend()
    }
}
