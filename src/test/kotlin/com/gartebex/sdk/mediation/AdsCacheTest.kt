/*
 * Exercises AdsCache's serving rules through putAd and getAd on the one shared AdsCache object,
 * with each test keying its entries under its own placement id ("ttl", "hb", "ct"). The tests
 * require that an entry older than its ad's ttl is not served and that a served entry is removed
 * by the get. Header-bidding entries must fall within the price range passed to getAd. When a
 * placement enables custom-targeting match, the requested targeting must agree with the entry's.
 */
package com.gartebex.sdk.mediation

import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdsCacheTest {
    /**
     * Minimal Ad whose only inputs are the ttl and eCPM each test sets; destroy does nothing.
     */
    private class CachedAd(override val ttl: Long, override val eCPM: Double? = null) : Ad {
        override val sdk = SDK.GAM
        override val adType = AdType.BANNER
        override fun destroy() {}
    }

    private fun placement(id: String, targetingMatch: Boolean = false) =
        Placement(id, mutableListOf(), enableCacheCustomTargetingMatch = targetingMatch)

    /**
     * requestTime defaults to now, so an entry counts as fresh unless a test backdates it; the
     * other CacheEntry values are fixed.
     */
    private fun entry(
        ad: Ad,
        requestTime: Long = System.currentTimeMillis(),
        fromHeaderBidding: Boolean = false,
        targeting: Map<String, List<String>>? = null,
    ) = CacheEntry(1.0, 1.0, ad, requestTime, "unit-1", null, fromHeaderBidding, targeting)

    @Test
    fun expiredEntryIsDroppedAndFreshOneServedOnce() {
        val placement = placement("ttl")
        // Requested 2,000 ms ago with a 1,000 ms ttl, the entry is already expired, so getAd must
        // return null.
        AdsCache.putAd("ttl", entry(CachedAd(ttl = 1_000), requestTime = System.currentTimeMillis() - 2_000))
        assertNull(AdsCache.getAd(placement, null, null))

        val fresh = entry(CachedAd(ttl = 60_000))
        AdsCache.putAd("ttl", fresh)
        assertSame(fresh, AdsCache.getAd(placement, null, null))
        // Null because the get above took the entry out of the cache.
        assertNull(AdsCache.getAd(placement, null, null))
    }

    @Test
    fun headerBiddingEntryIsServedOnlyAtOrAboveThePriceRange() {
        val placement = placement("hb")
        val cheap = entry(CachedAd(ttl = 60_000, eCPM = 0.5), fromHeaderBidding = true)
        AdsCache.putAd("hb", cheap)
        // An eCPM of 0.5 is below the 1.0 lower bound of "1.0-2.0", so nothing is served.
        assertNull(AdsCache.getAd(placement, "1.0-2.0", null))
        // A get with no price range drains the cheap entry before the next put.
        AdsCache.getAd(placement, null, null)

        val inRange = entry(CachedAd(ttl = 60_000, eCPM = 1.5), fromHeaderBidding = true)
        AdsCache.putAd("hb", inRange)
        assertSame(inRange, AdsCache.getAd(placement, "1.0-2.0", null))
    }

    @Test
    fun customTargetingMustMatchWhenThePlacementAsksForIt() {
        val placement = placement("ct", targetingMatch = true)
        val cached = entry(CachedAd(ttl = 60_000), targeting = mapOf("genre" to listOf("news", "sport"), "empty" to emptyList()))
        AdsCache.putAd("ct", cached)
        // Asking ["news"] against the cached ["news", "sport"] fails, while ["sport", "news"]
        // matches: the values must agree whatever their order. The cached "empty" key, which the
        // request does not name, does not block the match.
        assertNull(AdsCache.getAd(placement, null, mapOf("genre" to listOf("news"))))
        assertSame(cached, AdsCache.getAd(placement, null, mapOf("genre" to listOf("sport", "news"))))
    }
}
