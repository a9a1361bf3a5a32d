package com.gartebex.sdk.mediation

import android.app.Activity
import android.os.Looper
import android.widget.FrameLayout
import android.widget.TextView
import com.gartebex.sdk.mediation.analytics.AdIdentifierHelper
import com.gartebex.sdk.mediation.analytics.AnalyticsEngine
import com.gartebex.sdk.mediation.analytics.AnalyticsHelper
import com.gartebex.sdk.mediation.analytics.AnalyticsRestManagerImpl
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Loads ads through the [Adapter] interface as the core does, and records what reaches the
 * adapter-side callbacks.
 */
class AdapterTestSupport {
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val events = mutableListOf<String>()
    var loaded: Any? = null

    init {
        val context = RuntimeEnvironment.getApplication()
        // AdLogger needs an engine; with no config loaded it drops every event.
        val remote = S3RemoteConfiguration()
        AdLogger.analyticsEngine = AnalyticsEngine(context, AnalyticsRestManagerImpl(), AdConfigurationProviderImpl(remote))
        AdLogger.analyticsHelper = AnalyticsHelper(context, AdIdentifierHelper(context))
    }

    /** Every adapter-side callback at once, as the receivers are. */
    val callback: MediationCallback = object : MediationInterstitialCallback, MediationAppOpenCallback, MediationRewardedCallback {
        override fun onAdClicked() { events += "click" }
        override fun onAdImpression() { events += "impression" }
        override fun onPaidEvent(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) {
            events += "paid $revenue $network"
        }
        override fun onAdOpened() { events += "opened" }
        override fun onAdClosed() { events += "closed" }
        override fun onFailure(adError: AdError?) { events += "failure ${adError?.errorCode}" }
        override fun onUserEarnedReward(reward: Reward) { events += "reward ${reward.amount}" }
        override fun onVideoComplete() { events += "complete" }
        override fun onVideoStart() { events += "start" }
        override fun onVideoClosed() { events += "closed" }
        override fun onNativeCustomFormatAdEvent(mediationNativeCustomFormatAd: MediationNativeCustomFormatAd, assetName: String) {}
        override fun onAdRevenuePaid(revenue: Double, adUnitId: String, network: String, currency: String, precisionType: PrecisionType) {}
        override fun onAssetClicked(ad: MediationNativeCustomFormatAd, assetName: String) { events += "asset $assetName" }
    }

    /** The load callback the core would pass: it records the ad and hands back [callback]. */
    val loadCallback = object : MediationAdLoadCallback<Any, MediationCallback> {
        override fun onSuccess(ad: Any): MediationCallback {
            loaded = ad
            events += "loaded"
            return callback
        }

        override fun onFailure(error: AdError?) { events += "load failure ${error?.errorCode}" }
    }

    fun configuration(sdk: SDK, adUnitId: String = "unit-1", s2s: Boolean = false, mmPartner: String? = null, sizeSlot: String? = null) =
        MediationAdConfiguration(
            reqId = "req", placement = Placement("home", mutableListOf()), sdk_name = sdk, context = activity,
            adUnitId = adUnitId, nativeCustomFormatId = listOf("format-1"), adSize = listOf(MediationAdSize(320, 50, sizeSlot)),
            ttl = 60_000, eCPM = 1.0, enableGamS2S = s2s, mmPartner = mmPartner,
        )

    /** Robolectric's window session leaves the activity's window hidden; this shows it, as a device does. */
    fun showWindow() {
        val root = activity.window.decorView.javaClass.getMethod("getViewRootImpl").invoke(activity.window.decorView)
        root.javaClass.getDeclaredMethod("handleAppVisibility", Boolean::class.java).apply { isAccessible = true }.invoke(root, true)
        idle()
    }

    /** Runs the main looper until [done] or a few seconds pass. */
    fun idle(done: () -> Boolean = { false }) {
        val deadline = System.currentTimeMillis() + 5_000
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        } while (!done() && System.currentTimeMillis() < deadline)
    }

    fun loadedWithin(): Any? {
        idle { loaded != null || events.any { it.startsWith("load failure") } }
        return loaded
    }

    /** Shows a banner view in the activity, then taps the ad's view (the first that takes taps). */
    fun showAndTap(view: android.view.View) {
        activity.setContentView(view)
        idle { "impression" in events }
        fun tappable(v: android.view.View): android.view.View? = if (v.hasOnClickListeners()) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { tappable(g.getChildAt(it)) } }
        (tappable(view) ?: view).performClick()
    }

    /** Lays a native ad out with a headline view, tracks it, then taps the headline. */
    fun trackAndTap(ad: MediationNativeAd) {
        val headline = TextView(activity)
        val container = FrameLayout(activity).apply { addView(FrameLayout(activity).apply { addView(headline) }) }
        activity.setContentView(container)
        ad.trackViews(container, null, mapOf("headline" to headline))
        idle { "impression" in events }
        headline.performClick()
    }
}
