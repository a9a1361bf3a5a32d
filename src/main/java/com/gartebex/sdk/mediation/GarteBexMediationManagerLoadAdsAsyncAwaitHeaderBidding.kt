package com.gartebex.sdk.mediation

import com.gartebex.sdk.mediation.util.logDebug

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll

/**
 * Awaits all [Deferred] header bidding operations and selects the ad with the highest eCPM (effective Cost Per Mille).
 *
 * This function:
 * 1. Waits for all bidding (ad loading) operations to complete and logs each result.
 * 2. Filters for only the successful bids (AdSuccess instances).
 * 3. Selects the bid with the highest eCPM.
 *
 * @param deferredAdResults A list of all [Deferred] ad-loading tasks from different SDKs.
 * @return The [AdSuccess] instance containing the winning [CacheEntry] or an [AdFailure] if no bidders succeeded.
 */
internal suspend fun GarteBexMediationManager.awaitHeaderBidding(
    deferredAdResults: List<Deferred<AdResult<CacheEntry>>>
): AdResult<CacheEntry> {
    // awaitAll rethrows the first exception from any deferred. Only outcomes returned as AdResult
    // reach the selection below.
    val results = deferredAdResults.awaitAll()
    
    for (result in results) {
        val failure = result as? AdFailure
        if (failure?.error?.errorMessage != null) {
            logDebug(
                failure.error.errorMessage,
                failure.error.errorCode.toString()
            )
        }
        val success = result as? AdSuccess
        val entry = success?.value
        if (entry?.ad != null) {
            logDebug(
                entry.ad.eCPM.toString(),
                entry.ad.sdk.name
            )
        }
    }

    val successes = results.filterIsInstance<AdSuccess<CacheEntry>>()

    val winner = if (successes.isNotEmpty()) {
        var best = successes[0]
        for (i in 1..successes.lastIndex) {
            val candidate = successes[i]
            // A missing eCPM counts as 0.0. The strict comparison keeps the earlier bid on ties,
            // so for eCPMs 1.5, 2.0, 2.0 the first 2.0 wins.
            if ((best.value.ad.eCPM ?: 0.0).compareTo(candidate.value.ad.eCPM ?: 0.0) < 0) {
                best = candidate
            }
        }
        best
    } else null

    // An empty list or all failures yields error code 4.
    return winner ?: AdFailure(AdError(4, "No fill from header bidding partner"))
}
