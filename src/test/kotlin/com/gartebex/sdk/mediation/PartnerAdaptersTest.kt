package com.gartebex.sdk.mediation

import android.view.ViewGroup
import android.widget.TextView
import com.gartebex.sdk.mediation.amazon.AmazonAdapter
import com.gartebex.sdk.mediation.amazon.PricePoints
import com.gartebex.sdk.mediation.amazon_direct.AmazonDirectAdapter
import com.gartebex.sdk.mediation.meta.MetaAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Meta, Amazon and Amazon direct through the Adapter interface and their stand-ins. */
@RunWith(RobolectricTestRunner::class)
class PartnerAdaptersTest {
    private val t = AdapterTestSupport()

    private fun reset() {
        t.events.clear()
        t.loaded = null
    }

    /**
     * Walks first children down to the innermost view and casts it to TextView; the cast throws if
     * that view is anything else.
     */
    private fun bannerText(ad: MediationBannerAd): String {
        var view = ad.view
        while (view is ViewGroup) view = view.getChildAt(0)
        return (view as TextView).text.toString()
    }

    @Test
    fun metaFormats() {
        val meta = MetaAdapter()
        meta.loadBannerAd(t.configuration(SDK.META), t.loadCallback)
        t.showAndTap((t.loadedWithin() as MediationBannerAd).view!!)
        assertEquals(listOf("loaded", "impression", "click"), t.events)

        reset()
        meta.loadNativeAd(t.configuration(SDK.META), t.loadCallback)
        val native = t.loadedWithin() as MediationNativeAd
        assertEquals(SDK.META, native.sdk)
        t.trackAndTap(native)
        assertEquals(listOf("loaded", "impression", "click"), t.events)

        reset()
        meta.loadInterstitialAd(t.configuration(SDK.META), t.loadCallback)
        (t.loadedWithin() as MediationInterstitialAd).showAd(t.activity)
        // Waits until the close arrives, since show callbacks are posted.
        t.idle { "closed" in t.events }
        assertEquals(listOf("loaded", "opened", "impression", "closed"), t.events)

        reset()
        meta.loadRewardedAd(t.configuration(SDK.META), t.loadCallback)
        (t.loadedWithin() as MediationRewardedAd).showAd(t.activity)
        t.idle { "closed" in t.events }
        assertEquals(listOf("loaded", "impression", "complete", "closed"), t.events)
    }

    @Test
    fun amazonBidsThenLoadsFromGam() {
        val amazon = AmazonAdapter()
        // A bid: GAM's banner request carries the amzn keys.
        amazon.loadBannerAd(t.configuration(SDK.AMAZON, mmPartner = "GAM", sizeSlot = "slot-1"), t.loadCallback)
        // With a slot there is a bid, so the request carries amzn_b=[display-bid-slot-1].
        assertTrue(bannerText(t.loadedWithin() as MediationBannerAd).contains("amzn_b=[display-bid-slot-1]"))
        // No bid (no slot): plain GAM.
        reset()
        amazon.loadBannerAd(t.configuration(SDK.AMAZON, mmPartner = "GAM"), t.loadCallback)
        // Without a slot the GAM request carries empty targeting, shown as {}.
        assertTrue(bannerText(t.loadedWithin() as MediationBannerAd).endsWith("{}"))

        reset()
        amazon.loadInterstitialAd(t.configuration(SDK.AMAZON, mmPartner = "GAM", sizeSlot = "slot-2"), t.loadCallback)
        assertTrue(t.loadedWithin() is MediationInterstitialAd)
        reset()
        amazon.loadUnifiedAd(t.configuration(SDK.AMAZON, mmPartner = "GAM", sizeSlot = "slot-3"), t.loadCallback)
        assertTrue(t.loadedWithin() is MediationUnifiedAd)
        reset()
        amazon.loadRewardedAd(t.configuration(SDK.AMAZON, mmPartner = "GAM", sizeSlot = "slot-4"), t.loadCallback)
        (t.loadedWithin() as MediationRewardedAd).showAd(t.activity)
        t.idle { "closed" in t.events }
        assertTrue(t.events.toString(), t.events.containsAll(listOf("reward 1", "complete")))

        // Another partner: 305; no size: 304.
        reset()
        amazon.loadBannerAd(t.configuration(SDK.AMAZON, mmPartner = "other", sizeSlot = "slot-1"), t.loadCallback)
        // The adSize is removed from an otherwise valid configuration, giving code 304.
        amazon.loadBannerAd(t.configuration(SDK.AMAZON).copy(adSize = null), t.loadCallback)
        // Both failures may arrive in either order, so the test waits for two events and sorts
        // them before comparing.
        t.idle { t.events.size == 2 }
        assertEquals(listOf("load failure 304", "load failure 305"), t.events.sorted())
    }

    @Test
    fun amazonDirectPaysThePriceConfigsEcpm() {
        val direct = AmazonDirectAdapter()
        // Each price point maps a slot size to an eCPM: 320x50 pays 2.5 and 320x480 pays 4.0.
        val configuration = t.configuration(SDK.AMAZON_DIRECT, adUnitId = "slot-9")
            .copy(pricePoints = listOf(PricePoints("320x50", 2.5, "320x50p\\d"), PricePoints("320x480", 4.0, "320x480p\\d")))
        direct.loadBannerAd(configuration, t.loadCallback)
        val banner = t.loadedWithin() as MediationBannerAd
        t.showAndTap(banner.view!!)
        // The banner takes the 320x50 price point, so its eCPM is 2.5.
        assertEquals(2.5, banner.eCPM!!, 0.0)
        // The paid value is the eCPM per thousand: 2.5 / 1000 = 0.0025.
        assertEquals(listOf("loaded", "impression", "paid 0.0025 AMAZON_DIRECT", "click"), t.events)

        reset()
        direct.loadInterstitialAd(configuration, t.loadCallback)
        (t.loadedWithin() as MediationInterstitialAd).showAd(t.activity)
        t.idle { t.events.size == 3 }
        // The interstitial matches 320x480, so it pays 4.0 / 1000 = 0.004.
        assertEquals(listOf("loaded", "impression", "paid 0.004 AMAZON_DIRECT"), t.events)

        reset()
        direct.loadRewardedAd(configuration, t.loadCallback)
        assertTrue(t.loadedWithin() is MediationRewardedAd)
        reset()
        direct.loadUnifiedAd(configuration, t.loadCallback)
        assertTrue((t.loadedWithin() as MediationUnifiedAd).bannerAd != null)
    }
}
