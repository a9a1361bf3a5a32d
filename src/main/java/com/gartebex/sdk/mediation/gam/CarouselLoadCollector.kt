/*
 * Counts finished carousel item loads and, once expectedCount is reached, reports results or
 * failure. onLoadFinished never adds to results, so the caller must fill results first.
 */
package com.gartebex.sdk.mediation.gam

internal class CarouselLoadCollector<T>(
    val expectedCount: Int,
    val onSuccess: (List<T>) -> Unit,
    val onFailure: () -> Unit
) {
    val results = mutableListOf<T>()
    var completedCount = 0

    fun onLoadFinished() {
        completedCount += 1
        if (completedCount >= expectedCount) {
            if (results.isEmpty()) {
                onFailure.invoke()
            } else {
                onSuccess.invoke(results)
            }
        }
    }
}
