package com.gartebex.sdk.mediation

import kotlinx.coroutines.CoroutineScope

/**
 * Creates an [AdSuccess] result from a [CacheEntry].
 */
internal fun CoroutineScope.successFromEntry(entry: CacheEntry) =
    AdSuccess(entry)
