/*
 * Caches mediation ads in one priority queue per placement id and hands each ad out once, since
 * getAd and getAdFromOtherPlacements remove what they return. putAd prunes expired entries before
 * adding, getAd picks the best eligible entry for a placement, hasAd only checks, and
 * getAdFromOtherPlacements searches the other placements' queues. Each queue is locked on itself
 * for every read or change, and expired entries are dropped as queues are scanned.
 */
package com.gartebex.sdk.mediation

import android.os.Build
import android.util.Log
import com.gartebex.sdk.mediation.util.sdkLog
import java.util.PriorityQueue
import java.util.concurrent.ConcurrentHashMap

object AdsCache : Cache {

    /**
     * PriorityQueue is not thread-safe, so the concurrent map only guards finding and creating
     * queues, and each method locks the queue it touches.
     */
    private val queues = ConcurrentHashMap<String, PriorityQueue<CacheEntry>>()

    /**
     * Lower adTypePriority ranks first, with ties broken by lower sdkPriority, so (1.0, 0.5) beats
     * (1.0, 2.0) and (0.0, 9.0) beats both.
     */
    private val entryComparator: Comparator<CacheEntry> =
        compareBy<CacheEntry> { it.adTypePriority }
            .thenBy { it.sdkPriority }

    fun getAd(
        placement: Placement,
        yieldGroupBidPriceRange: String?,
        customTargetingValues: Map<String, List<String>>?
    ): CacheEntry? {
        val placementKey = placement.id
        val queue = queues[placementKey] ?: return null
        synchronized(queue) {
            val now = System.currentTimeMillis()
            // The PriorityQueue iterator does not follow priority order, so the loop compares
            // every eligible entry instead of taking the head.
            val iterator = queue.iterator()
            var bestMatch: CacheEntry? = null
            while (iterator.hasNext()) {
                val entry = iterator.next()
                if (isExpired(entry, now)) {
                    iterator.remove()
                    continue
                }
                if (!matchesCustomTargeting(entry, placement.enableCacheCustomTargetingMatch, customTargetingValues)) {
                    continue
                }
                // The first header-bidding entry reached while a price range is given ends the
                // search: it is removed and returned if its eCPM is inside the range or at or
                // above its upper end, otherwise getAd returns null even if other entries remain;
                // with a range from 1.0 to 2.0, eCPM 2.5 is returned and 0.8 gives null.
                if (yieldGroupBidPriceRange != null && entry.fromHeaderBiddingSdk) {
                    val cpm = entry.ad.eCPM
                    val bidPriceRange = parsePriceRange(yieldGroupBidPriceRange)
                    sdkLog("CustomMediationEvent", "Ad from header bidding partner exist with eCPM $cpm and yieldGroupBidPrice is $bidPriceRange")
                    if (cpm != null && bidPriceRange != null && (bidPriceRange.contains(cpm) || cpm >= bidPriceRange.endInclusive)) {
                        sdkLog("CustomMediationEvent", "Returned header bidding partner exist with eCPM $cpm ")
                        iterator.remove()
                        return entry
                    } else {
                        return null
                    }
                }
                if (bestMatch == null || entryComparator.compare(entry, bestMatch) < 0) {
                    bestMatch = entry
                }
            }
            bestMatch?.let {
                queue.remove(it)
                Log.d("AdsCache", "get ad hashcode=${it.ad.hashCode()} adunitid=${it.adUnitId}")
            }
            return bestMatch
        }
    }

    /**
     * ConcurrentHashMap.computeIfAbsent needs API 24 (N); below that, putIfAbsent hands back a
     * queue another thread inserted first, so both share it, and 15 is only an initial capacity.
     */
    fun putAd(placementKey: String, ad: CacheEntry): Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        queues.computeIfAbsent(placementKey, ::createQueue).run {
            synchronized(this) { addToQueue(this, ad) }
        }
    } else {
        val queue = queues[placementKey]
            ?: PriorityQueue(15, entryComparator).let { queues.putIfAbsent(placementKey, it) ?: it }
        synchronized(queue) {
            addToQueue(queue, ad)
        }
    }


    fun getAdFromOtherPlacements(
        adType: AdType?,
        placement: Placement,
        sdk: SDK?,
        adUnitId: String,
        customTargetingValues: Map<String, List<String>>?,
    ): CacheEntry? {
        // Returns the first match in iteration order rather than the best-ranked one, and never
        // takes from the requesting placement's own queue.
        queues.forEach { (key, queue) ->
            if (key != placement.id) synchronized(queue) {
                val iterator = queue.iterator()
                while (iterator.hasNext()) {
                    val ad = iterator.next()
                    if (isExpired(ad, System.currentTimeMillis())) {
                        iterator.remove()
                        continue
                    }
                    if (matches(ad, placement, sdk, adUnitId, adType, customTargetingValues)) {
                        iterator.remove()
                        Log.d("AdsCache", "getAdOrNullForAdUnitId hashcode=${ad.ad.hashCode()} adunitid=${ad.adUnitId}")
                        return ad
                    }
                }
            }
        }
        return null
    }

    /**
     * An entry requested at 1000 with ttl 500 counts as expired from now = 1500 on, because 500 -
     * 500 = 0.
     */
    private fun isExpired(entry: CacheEntry, now: Long): Boolean {
        val elapsed = now - entry.requestTimeInMs
        return entry.ad.ttl - elapsed <= 0
    }

    /**
     * A null filter matches anything; a null customTargetingValues skips the targeting check here,
     * whereas getAd treats null as an empty map.
     */
    private fun matches(
        entry: CacheEntry,
        placement: Placement,
        sdk: SDK?,
        adUnitId: String?,
        adType: AdType?,
        customTargetingValues: Map<String, List<String>>?,
    ): Boolean {
        if (sdk != null && entry.ad.sdk != sdk) return false
        if (adUnitId != null && entry.adUnitId != adUnitId) return false
        if (adType != null && entry.ad.adType != adType) return false
        if (customTargetingValues != null && !matchesCustomTargeting(
                entry,
                placement.enableCacheCustomTargetingMatch,
                customTargetingValues
            )
        ) {
            return false
        }
        return true
    }

    private fun matchesCustomTargeting(
        entry: CacheEntry,
        enableCacheCustomTargetingMatch: Boolean,
        customTargetingValues: Map<String, List<String>>?
    ): Boolean {
        // With matching off every entry passes; otherwise keys with empty lists are dropped and
        // both sides need the same keys with equal value sets, so {a=[x,y], b=[]} matches
        // {a=[y,x]} but not {a=[x]}.
        if (!enableCacheCustomTargetingMatch) return true
        val existing = entry.customTargetingValues.orEmpty()
            .filterValues { it.isNotEmpty() }
        val current = customTargetingValues.orEmpty()
            .filterValues { it.isNotEmpty() }
        if (existing.keys != current.keys) return false
        return existing.all { (key, values) ->
            values.toSet() == current[key]?.toSet()
        }
    }

    private fun removeExpired(queue: PriorityQueue<CacheEntry>) {
        val now = System.currentTimeMillis()
        val iterator = queue.iterator()
        while (iterator.hasNext()) {
            if (isExpired(iterator.next(), now)) {
                iterator.remove()
            }
        }
    }

    private fun addToQueue(
        queue: PriorityQueue<CacheEntry>,
        ad: CacheEntry
    ): Boolean {
        // Pruning on each put keeps expired ads from piling up in queues that are rarely read.
        removeExpired(queue)
        Log.d("AdsCache", "put ad hashcode=${ad.ad.hashCode()} adunitid=${ad.adUnitId}")
        return queue.add(ad)
    }

    fun hasAd(
        adType: AdType?,
        placement: Placement,
        sdk: SDK?,
        adUnitId: String?,
        customTargetingValues: Map<String, List<String>>?,
    ): Boolean {
        val placementKey = placement.id
        val queue = queues[placementKey] ?: return false
        synchronized(queue) {
            removeExpired(queue)
            if (queue.isEmpty()) {
                // The empty queue is dropped from the map, and a later putAd creates a new one.
                queues.remove(placementKey)
                return false
            }
            return queue.any { matches(it, placement, sdk, adUnitId, adType, customTargetingValues) }
        }
    }

    private fun createQueue(key: String): PriorityQueue<CacheEntry> = PriorityQueue(entryComparator)
}
