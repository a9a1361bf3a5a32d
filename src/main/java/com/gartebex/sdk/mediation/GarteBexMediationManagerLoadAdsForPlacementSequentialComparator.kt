package com.gartebex.sdk.mediation

import kotlin.comparisons.compareValues

/**
 * A comparator class used to sort and compare two [RequestConfiguration] objects for
 * sequential ad requests, prioritizing them based on the value of [RequestConfiguration.priority].
 */
class GarteBexMediationManagerLoadAdsForPlacementSequentialComparator : Comparator<RequestConfiguration> {
    /**
     * A lower priority value sorts first. Equal values compare as 0, so a stable sort keeps their
     * input order.
     */
    override fun compare(o1: RequestConfiguration, o2: RequestConfiguration): Int {
        return compareValues(o1.priority, o2.priority)
    }
}
