package com.gartebex.sdk.mediation.gam

import android.os.Bundle
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.buildTargetingMap
import com.gartebex.sdk.mediation.util.logDebug

/**
 * Maps a size keyword to its numeric code.
 */
fun parseSizeKeyword(it: String?) = when (it) {
    "square" -> 4
    "portrait" -> 3
    "landscape" -> 2
    "any" -> 1
    else -> null
}

/**
 * Build an AdManagerAdRequest from a MediationAdConfiguration and optional targeting map.
 *
 * - If fromCustomAdapter is false: combine the configuration's targeting with the provided
 *   customTargetingMap and add every entry to the builder.
 * - If fromCustomAdapter is true: no custom targeting is added.
 * - If a key maps to a value with more than one element, call
 *   builder.addCustomTargeting(key, valueList) when such an overload is found at runtime.
 *   If it is missing or fails, fall back to addCustomTargeting(key, joinedString).
 * - If a key maps to a single-element list, use addCustomTargeting(key, singleValue).
 */
internal fun buildAdRequest(
    configuration: MediationAdConfiguration,
    customTargetingMap: Map<String, List<String>>?,
): AdManagerAdRequest {
    // Only the configuration-driven request carries custom targeting. The publisher-provided id
    // and the collapsible extra below are applied whether or not fromCustomAdapter is set.
    val builder = AdManagerAdRequest.Builder()
    logDebug(configuration.fromCustomAdapter.toString(), "fromCustomAdapter value")
    if (!configuration.fromCustomAdapter) {
        logDebug(configuration.adTargeting.toString(), "adding ad targeting values")
        val finalMap = buildTargetingMap(configuration, customTargetingMap)
        logDebug(finalMap.toString(), "adding targeting values from map")
        // Add targetings to builder
        for ((key, valueList) in finalMap) {
            logDebug("adding custom targeting to gam ${key} ${valueList}")
            // If single value, use addCustomTargeting(key, value)
            when {
                // A key with an empty list matches neither branch, so it adds no targeting.
                valueList.size == 1 -> {
                    val singleValue = valueList.firstOrNull()
                    if (singleValue != null) addCustomTargetingSafely(builder, key, singleValue)
                }
                valueList.size > 1 -> {
                    if (valueList.isNotEmpty()) {
                        // Prefer addCustomTargeting(String, List<String>) if available via reflection
                        val accepted = kotlin.runCatching {
                            // Reflection takes the first public addCustomTargeting(String, List or
                            // Collection) overload. Any exception from the lookup or the invoke is
                            // caught by runCatching and counts as not accepted.
                            val method = (builder::class.java.methods.firstOrNull { m ->
                                m.name == "addCustomTargeting" &&
                                        m.parameterTypes.size == 2 &&
                                        m.parameterTypes[0] == String::class.java &&
                                        (java.util.List::class.java.isAssignableFrom(m.parameterTypes[1]) ||
                                                java.util.Collection::class.java.isAssignableFrom(m.parameterTypes[1]))
                            })
                            if (method != null) {
                                method.invoke(builder, key, valueList)
                                true
                            } else false
                        }.getOrDefault(false)

                        // Fallback example: ["a", "b", "c"] becomes the single value "a,b,c".
                        if (!accepted) {
                            // Fallback: join into single string
                            val joined = valueList.joinToString(",")
                            addCustomTargetingSafely(builder, key, joined)
                        }
                    }
                }
            }
        }
    }

    // Add publisher-provided id when present
    configuration.publisherProvidedId?.let { provided ->
        builder.setPublisherProvidedId(provided)
    }
    // The placement travels to the AdMob adapter as the network extra "collapsible".
    configuration.collapsiblePlacement?.let { placement ->
        val extras = Bundle().apply {
            putString("collapsible", placement)
        }
        builder.addNetworkExtrasBundle(
            AdMobAdapter::class.java,
            extras
        )
    }

    return builder.build()
}

/**
 * Never throws. If addCustomTargeting fails, the key is logged and dropped, and the request still
 * builds without it.
 */
fun addCustomTargetingSafely(
    builder: AdManagerAdRequest.Builder,
    key: String,
    value: String,
) {
    runCatching { builder.addCustomTargeting(key, value) }
        .onFailure { error ->
            logDebug(
                "GMA addCustomTargeting(String) unavailable; skipping key=${key}. ${error.javaClass.simpleName}",
                "GAMAdapter",
            )
        }
}
