package com.gartebex.sdk.mediation

import kotlin.comparisons.compareValues

/**
 * A comparator function that compares two [RequestConfiguration] objects based on their [RequestConfiguration.priority].
 *
 * This comparator is used to sort instances of [RequestConfiguration]
 * prior to iteration during the ad loading sequence, which determines
 * which ads are prioritized within the process.
 */
class GarteBexMediationManagerLoadAdForPlacementParallelComparator : Comparator<RequestConfiguration> {
    /**
     * Ascending order: a lower priority value sorts first and so is handled earlier.
     */
    override fun compare(o1: RequestConfiguration, o2: RequestConfiguration): Int {
        return compareValues(o1.priority, o2.priority)
    }
}
