/*
 * Orders SDK adapters by ascending priority; compareValues places a null priority before any
 * value.
 */
package com.gartebex.sdk.mediation

import kotlin.comparisons.compareValues

class GarteBexMediationManagerLoadAdsAsyncComparator : Comparator<SdkAdapter> {
    override fun compare(o1: SdkAdapter, o2: SdkAdapter): Int {
        return compareValues(o1.priority, o2.priority)
    }
}
