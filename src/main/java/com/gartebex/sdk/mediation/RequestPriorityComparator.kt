/*
 * Orders request configurations by ascending priority, so lower priority values sort first.
 */
package com.gartebex.sdk.mediation

internal class RequestPriorityComparator : Comparator<RequestConfiguration> {
    override fun compare(o1: RequestConfiguration, o2: RequestConfiguration): Int {
        return compareValues(o1.priority, o2.priority)
    }
}
