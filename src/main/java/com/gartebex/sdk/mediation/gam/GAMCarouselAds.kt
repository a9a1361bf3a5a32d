package com.gartebex.sdk.mediation.gam

import com.google.android.gms.ads.AdFormat
import com.google.android.gms.ads.AdSize
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.util.logDebug

/**
 * Load all ad-unit slots in a single GAM SRA call.
 *
 * 1. Sends up to ten trimmed, non-empty ad-unit IDs in one request.
 * 2. If fewer responses than requested come back, makes individual fallback [GAMS2SHelper.loadAd]
 *    calls for the missing slots and merges the results.
 * 3. Calls [onSuccess] with the combined list of ad strings, or [onError] with a no-fill
 *    error when nothing was collected.
 */
fun loadCarouselAds(
    configuration: MediationAdConfiguration,
    adFormat: AdFormat,
    sizes: Array<AdSize>?,
    onSuccess: (List<String>) -> Unit,
    onError: (Int, String) -> Unit,
) {
    // Non-empty adUnitIds take priority; otherwise adUnitId is split on commas. For example, " a,
    // ,b" gives ["a", "b"]. At most the first ten ids are used.
    val allAdUnitIds = (configuration.adUnitIds
        ?.takeIf { it.isNotEmpty() }
        ?: configuration.adUnitId.split(","))
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .take(10)
    val helper = GAMS2SHelper()
    helper.loadAds(
        configuration = configuration,
        adType = adFormat,
        sizes = sizes,
        adUnitIds = allAdUnitIds,
        onSuccess = { sraResponses ->
            if (sraResponses.size >= allAdUnitIds.size) {
                // This branch also covers getting more responses than ids requested.
                onSuccess(sraResponses)
            } else {
                val collected = sraResponses.toMutableList()
                // SRA responses are taken to match the leading ids in order. For example, 10
                // requested with 7 returned means the last 3 ids are retried one by one.
                val missingAdUnitIds = allAdUnitIds.drop(sraResponses.size)
                val collector = FallbackAdResponseCollector(
                    expectedCount = missingAdUnitIds.size,
                    collectedResponses = collected,
                    onSuccess = onSuccess,
                    onFailure = { onError(3, "No fill") }
                )
                logDebug("S2S: SRA filled ${sraResponses.size}/${allAdUnitIds.size}; falling back for ${missingAdUnitIds.size} slots", "GAMCarouselAds")
                missingAdUnitIds.forEach { adUnitId ->
                    val slotConfig = configuration.copy(adUnitId = adUnitId, adUnitIds = null)
                    GAMS2SHelper().loadAd(
                        configuration = slotConfig,
                        adType = adFormat,
                        sizes = sizes,
                        onSuccess = { response ->
                            collector.collectedResponses.add(response)
                            collector.receivedCount++
                            // Finish once every fallback slot has answered
                            if (collector.receivedCount >= collector.expectedCount) {
                                // Runs after every fallback slot has answered. It fails only when
                                // SRA returned nothing and every fallback also failed. A slot that
                                // never answers means no result is reported.
                                if (collector.collectedResponses.isEmpty()) collector.onFailure() else collector.onSuccess(collector.collectedResponses)
                            }
                        },
                        onFailure = { _, _ ->
                            collector.receivedCount++
                            if (collector.receivedCount >= collector.expectedCount) {
                                if (collector.collectedResponses.isEmpty()) collector.onFailure() else collector.onSuccess(collector.collectedResponses)
                            }
                        },
                    )
                }
            }
        },
        onFailure = onError,
    )
}
