/*
 * Only holds state for collecting string responses: expected and received counts, a shared list
 * and two callbacks.
 */
package com.gartebex.sdk.mediation.gam

internal class FallbackAdResponseCollector(
    val expectedCount: Int,
    val collectedResponses: MutableList<String>,
    val onSuccess: (List<String>) -> Unit,
    val onFailure: () -> Unit
) {
    var receivedCount = 0
}
