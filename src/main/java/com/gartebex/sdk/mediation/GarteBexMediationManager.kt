package com.gartebex.sdk.mediation

import android.util.Log
import java.util.UUID
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object GarteBexMediationManager {
    private val cacheMutex by lazy { Mutex() }

    internal val placementCache = mutableMapOf<AdRequestConfiguration, AdListenersWrapper>()

    private suspend fun dispatchDirectAdLoadedEvent(
        entry: CacheEntry,
        listener: MediationAdListener,
    ) {
        // Listener callbacks always run on the main thread, and the caller stays suspended until
        // the callback returns.
        withContext(Dispatchers.Main) {
            // The first matching branch wins. A unified ad reports its banner if present, else its
            // native ad, else its custom-format ad, and reports nothing if all three are null. Any
            // other ad type throws back to the caller.
            when (val ad = entry.ad) {
                is MediationVideoAd -> listener.onVideoAdLoaded(ad)
                is MediationBannerVideoAd -> listener.onBannerVideoAdLoaded(ad)
                is MediationInterstitialAd -> listener.onInterstitialAdLoaded(ad)
                is MediationBannerAd -> listener.onBannerAdLoaded(ad)
                is MediationCarouselBannerAd -> listener.onCarouselBannerAdLoaded(ad)
                is MediationCarouselNativeAd -> listener.onCarouselNativeAdLoaded(ad)
                is MediationNativeAd -> listener.onNativeAdLoaded(ad)
                is MediationNativeRewardAd -> listener.onNativeRewardAdLoaded(ad)
                is MediationRewardedAd -> listener.onRewardedAdLoaded(ad)
                is MediationUnifiedAd -> ad.bannerAd?.let { listener.onBannerAdLoaded(it) }
                    ?: ad.nativeAd?.let { listener.onNativeAdLoaded(it) }
                    ?: ad.nativeCustomFormatAd?.let { listener.onNativeCustomFormatAdLoaded(it) }

                is MediationNativeCustomFormatAd -> listener.onNativeCustomFormatAdLoaded(ad)
                is MediationAppOpenAd -> listener.onAppOpenAdLoaded(ad)
                else -> throw IllegalStateException("No ad instance found")
            }
        }
    }

    private suspend fun cacheAd(
        config: AdRequestConfiguration,
        listener: AdsCacheEventListener?
    ) {
        // One request id covers the primary placement and its fallback, so their log events can be
        // matched up.
        val reqId = UUID.randomUUID().toString()
        cacheAdsForPlacementWithRetry(config, listener, config.placement, reqId)
    }

    private suspend fun cacheAdsForPlacementWithRetry(
        config: AdRequestConfiguration,
        listener: AdsCacheEventListener?,
        placement: Placement,
        reqId: String
    ) {
        // If waterfall() throws or returns null, loading defaults to sequential.
        val canWaterfall = runCatching { placement.waterfall() }.getOrNull() ?: true
        if (cacheAdsForPlacement(config, listener, placement, reqId, canWaterfall)) return
        // Only one fallback level is tried, and it reuses the same ad opportunities from config.
        // Ads are cached under the fallback placement's id.
        val fallbackPlacement = placement.fallbackPlacement
            ?.let { Mediation.dataManager.getCachedPlacementDefinition(it) }
            ?: return
        val fallbackCanWaterfall = runCatching { fallbackPlacement.waterfall() }.getOrNull() ?: true
        cacheAdsForPlacement(config, listener, fallbackPlacement, reqId, fallbackCanWaterfall)
    }

    private suspend fun cacheAdsForPlacement(
        config: AdRequestConfiguration,
        listener: AdsCacheEventListener?,
        placement: Placement,
        reqId: String,
        sequential: Boolean
    ): Boolean {
        return if (sequential) {
            cacheAdForPlacementSequential(config, placement, reqId)
        } else {
            cacheAdForPlacementParallel(config, placement, reqId)
        }
    }

    private suspend fun cacheAdForPlacementParallel(
        config: AdRequestConfiguration,
        placement: Placement,
        reqId: String
    ): Boolean = coroutineScope {
        var isCached = false
        // The async loads are children of coroutineScope, so this function returns only after
        // every load has finished, even once one has already succeeded.
        val responseDeferreds = config.adOpportunities
            .sortedBy { it.priority }
            .map { request -> async { loadAd(config, request, reqId) } }
            .toMutableList()
        awaitHighestPriorityAdResult(placement, responseDeferreds) { isCached = true }
        isCached
    }

    private suspend fun cacheAdForPlacementSequential(
        config: AdRequestConfiguration,
        placement: Placement,
        reqId: String
    ): Boolean {
        // Opportunities are tried in ascending priority, and the first success stops the loop.
        for (request in config.adOpportunities.sortedBy { it.priority }) {
            val adResult = loadAd(config, request, reqId)
            if (adResult is AdSuccess) {
                if (!isAdExpired(adResult.value)) {
                    AdsCache.add(placement.id, adResult.value)
                }
                // A success counts as cached even when the ad was expired and not stored.
                return true
            }
        }
        return false
    }

    private suspend fun loadAd(
        config: AdRequestConfiguration,
        request: RequestConfiguration,
        reqId: String
    ): AdResult<CacheEntry> = suspendCancellableCoroutine { continuation ->
        val adConfiguration = request.toAdConfiguration(config.placement, reqId)
        // The callback ignores any result after the first, so an adapter that reports twice cannot
        // resume the continuation twice.
        request.adapter.loadAd(
            adConfiguration,
            createAdLoadCallback(
                continuation,
                request.impressionLevelRevenue,
                request.precisionType,
                config,
                request.adType,
                adConfiguration
            )
        )
    }

    /**
     * Waits for the first finished request. Successful ads are stored in [AdsCache]; the callback only gets
     * the result of the request at the head of the list, failures make it wait for the remaining requests.
     */
    private suspend fun awaitHighestPriorityAdResult(
        placement: Placement,
        responseDeferreds: MutableList<Deferred<AdResult<CacheEntry>>>,
        onAdResult: suspend (AdResult<CacheEntry>) -> Unit
    ) {
        // An empty list, or one emptied by failures, leaves onAdResult uncalled, so the placement
        // counts as not cached.
        if (responseDeferreds.isEmpty()) return
        select<Unit> {
            responseDeferreds.forEachIndexed { index, deferred ->
                deferred.onAwait { adResult ->
                    responseDeferreds.remove(deferred)
                    if (adResult is AdSuccess) {
                        if (!isAdExpired(adResult.value)) {
                            AdsCache.add(placement.id, adResult.value)
                        }
                        // Here index is the position within the list at this select round. After
                        // earlier failures, a lower-priority ad can therefore satisfy the
                        // callback, while a success not at the head is only stored.
                        if (index == 0) {
                            onAdResult(adResult)
                        }
                    } else {
                        awaitHighestPriorityAdResult(placement, responseDeferreds, onAdResult)
                    }
                }
            }
        }
    }

    /**
     * The ad counts as expired when its load time is later than the value returned for 6.
     */
    private fun isAdExpired(entry: CacheEntry): Boolean =
        entry.timeStampMillis > DateUtils.getUTCTimeWithExpirationInMillis(6)

    private fun cacheAdAfterAdImpression(config: AdRequestConfiguration, sdkName: SDK) {
        if (config.placement.isBankedPlacement.not()) {
            return
        }
        // A null buffer is treated as 0, which disables refilling.
        if ((config.placement.renderedAdsBuffer ?: 0) <= 0) {
            return
        }

        Mediation.mediationScope.launch {
            // The mutex serialises refills, so impressions that arrive close together trigger one
            // caching round at a time rather than overlapping ones.
            cacheMutex.withLock {
                cacheAd(config, null)
            }
        }
    }

    private fun startBannerAutoRefresh(bannerAd: MediationBannerAd) {
        when (bannerAd) {
            is MediationCarouselBannerAd -> bannerAd.startAutoRefresh()
            is MediationBannerVideoAd -> bannerAd.startAutoRefresh()
        }
    }

    private fun createAdLoadCallback(
        continuation: CancellableContinuation<AdResult<CacheEntry>>,
        impressionLevelRevenue: Double,
        precisionType: Double,
        requestConfiguration: AdRequestConfiguration,
        type: AdType,
        adConfiguration: MediationAdConfiguration
    ): MediationAdLoadCallback<Ad, MediationCallback> =
        object : MediationAdLoadCallback<Ad, MediationCallback> {
            override fun onSuccess(ad: Ad): AdListenerReceiver? {
                // A late success after completion or cancellation attaches no listeners.
                if (continuation.isCompleted) return null
                continuation.resume(
                    AdSuccess(
                        CacheEntry(
                            impressionLevelRevenue,
                            precisionType,
                            ad,
                            System.currentTimeMillis(),
                            adConfiguration.adUnitId,
                            requestConfiguration.placement,
                            adConfiguration.isHeadersBinding,
                            requestConfiguration.customTargetingValues
                        )
                    )
                )
                AdLogger.logEvent(
                    adConfiguration.reqId,
                    EventType.AD_RESPONSE,
                    type,
                    adConfiguration.placement.id,
                    adConfiguration.adUnitId,
                    adConfiguration.sdk_name
                )
                // A receiver is returned only when placementCache holds this exact configuration
                // and it has an events listener. Otherwise the ad's events go unobserved.
                return placementCache[requestConfiguration]
                    ?.let { it.adEventsListener }
                    ?.let {
                        AdListenerReceiver(
                            it,
                            {
                                AdLogger.logEvent(
                                    adConfiguration.reqId,
                                    EventType.AD_CLICKED,
                                    type,
                                    adConfiguration.placement.id,
                                    adConfiguration.adUnitId,
                                    adConfiguration.sdk_name
                                )
                            },
                            {
                                // On impression, banner auto-refresh starts before the refill is
                                // scheduled and the event is logged.
                                when (ad) {
                                    is MediationBannerAd -> startBannerAutoRefresh(ad)
                                    is MediationUnifiedAd -> ad.bannerAd?.let { startBannerAutoRefresh(it) }
                                    else -> {}
                                }
                                cacheAdAfterAdImpression(requestConfiguration, adConfiguration.sdk_name)
                                AdLogger.logEvent(
                                    adConfiguration.reqId,
                                    EventType.AD_IMPRESSION,
                                    type,
                                    adConfiguration.placement.id,
                                    adConfiguration.adUnitId,
                                    adConfiguration.sdk_name
                                )
                            },
                            { value, _, _, _, _ ->
                                //CATCH IMPRESSION LEVEL REVENUE.
                                Log.d("GarteBexMediationManager", "revenue ${value}")
                            }
                        )
                    }
            }

            override fun onFailure(error: AdError?) {
                if (continuation.isCompleted) return
                // A null error resumes nothing, so the load stays suspended until its coroutine is
                // cancelled. The response is still logged.
                error?.let {
                    if (continuation.isCompleted.not())
                        continuation.resume(AdFailure(it))
                }
                AdLogger.logEvent(
                    adConfiguration.reqId,
                    EventType.AD_RESPONSE,
                    type,
                    adConfiguration.placement.id,
                    adConfiguration.adUnitId,
                    adConfiguration.sdk_name,
                    extraParams = mapOf("errorLog" to error.toString())
                )
            }
        }
}
