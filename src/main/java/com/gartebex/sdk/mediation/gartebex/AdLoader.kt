/*
 * Builds an ad request map from the mediation configuration, the device advertising ID and app
 * details, then fetches one ad or several through a lazily created rest manager inside an
 * IO-dispatched coroutine scope. Each result arrives as Success or Failure and is passed to the
 * listener on the main thread. One job backs every launch, and nothing here cancels it. Tracking
 * URLs go straight to the same rest manager.
 */
package com.gartebex.sdk.mediation.gartebex

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.gartebex.sdk.mediation.AdType
import com.gartebex.sdk.mediation.MediationAdConfiguration
import com.gartebex.sdk.mediation.analytics.AnalyticsRestManagerImpl
import com.gartebex.sdk.mediation.buildTargetingMap
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

class AdLoader : AdLoaderInterface, CoroutineScope {
    /**
     * Built on first use, so the rest and analytics managers are not created until a load or
     * trackUrl call.
     */
    private val restManager: GarteBexRestManager by lazy { createRestManager() }
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job
    private val job: CompletableJob = Job()

    fun loadAd(
            configuration: MediationAdConfiguration,
            context: Context,
            adType: AdType,
            listener: AdListener
    ) {
        launch {
            val adRequest = buildAdRequest(configuration, context, adType)

            val result = restManager.getAd(adRequest)

            // Listener callbacks are switched to the main thread, so listeners may touch UI
            // directly.
            withContext(Dispatchers.Main) {
                when (result) {
                    is Success -> listener.onAdLoaded(result.data)
                    is Failure -> listener.onAdError(result.error)
                }
            }
        }
    }

    internal fun loadAds(
            configuration: MediationAdConfiguration,
            context: Context,
            adType: AdType,
            listener: AdsListener
    ) {
        launch {
            val adRequest = buildAdRequest(configuration, context, adType)

            val result = restManager.getAds(adRequest)

            withContext(Dispatchers.Main) {
                when (result) {
                    is Success -> listener.onAdsLoaded(result.data)
                    is Failure -> listener.onAdsFailed(result.error)
                }
            }
        }
    }

    fun trackUrl(url: String) {
        // Runs on the caller's thread rather than inside the coroutine scope.
        restManager.sendTracker(url)
    }

    private suspend fun buildAdRequest(
            configuration: MediationAdConfiguration,
            context: Context,
            adType: AdType
    ): Map<String, Any> {
        val adRequest = mutableMapOf<String, Any>()
        val adId =
                withContext(Dispatchers.IO) {
                    try {
                        // A null ID and any thrown exception both give the same placeholder, so
                        // the request always carries an ifa value.
                        AdvertisingIdClient.getAdvertisingIdInfo(context).id ?: "INVALID_ID"
                    } catch (e: Exception) {
                        "INVALID_ID"
                    }
                }
        adRequest["ifa"] = adId
        adRequest["bundle"] = context.packageName
        // If the http.agent property is missing, an empty string is sent.
        adRequest["ua"] = System.getProperty("http.agent").orEmpty()
        adRequest["placement_id"] = configuration.placement.id
        adRequest["adunit_id"] = configuration.adUnitId
        adRequest["adslot_type"] = adType.value
        configuration.nativeCustomFormatId?.let {
            // For example, ["a", "b"] is sent as "a,b", and an empty list leaves the key out.
            if (it.isNotEmpty()) adRequest["native_custom_format_id"] = it.joinToString(",")
        }
        configuration.publisherProvidedId?.let {
            if (it.isNotBlank()) adRequest["ppid"] = it
        }
        configuration.adSize?.let {
            if (it.isNotEmpty()) {
                // Width and height are maximised separately, so sizes 320x50 and 300x250 give
                // width 320 and height 250.
                adRequest["width"] = it.maxByOrNull { adSize -> adSize.width }?.width ?: 320
                adRequest["height"] = it.maxByOrNull { adSize -> adSize.height }?.height ?: 50
            }
        }
        // Each key expands to one pair per value, with all pairs joined by commas: {k: [a, b], m:
        // [c]} becomes "k=a,k=b,m=c".
        adRequest["targeting"] = buildTargetingMap(configuration, null)
                .entries
                .joinToString(",") { entry -> entry.value.joinToString(",") { "${entry.key}=$it" } }
        return adRequest
    }

    companion object {
        private fun createRestManager(): AdRestManagerImpl =
                AdRestManagerImpl(AnalyticsRestManagerImpl())
    }
}
