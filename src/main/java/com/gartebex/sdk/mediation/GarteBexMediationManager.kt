/*
 * Coordinates ad loading for the mediation SDK. It reads placements from the current ad
 * configuration, starts one coroutine per configured adapter through loadAdsAsync and the per-type
 * loaders, and sends each result either into AdsCache or straight to a MediationAdListener.
 * Preloads and backfill caching (preloadAdForPlacement, cacheAd) only fill the cache, while
 * loadAdsForPlacement and its retry wrapper also deliver an ad to the host. Request configurations
 * are tried in ascending priority, either all at once or lazily one by one as the adRequestFlowExp
 * experiment decides. Retries reuse the placement cut down to GAM and AdMob adapters. Every put
 * into AdsCache here skips GARTEBEX_DIRECT entries, which go to the listener directly.
 */
package com.gartebex.sdk.mediation

import android.content.Context
import android.util.Log
import com.gartebex.sdk.mediation.amazon.PriceConfig
import com.gartebex.sdk.mediation.analytics.AnalyticsEngine
import com.gartebex.sdk.mediation.analytics.AnalyticsHelper
import com.gartebex.sdk.mediation.analytics.ULID
import com.gartebex.sdk.mediation.experiments.AdRequestFlowExperiment
import com.gartebex.sdk.mediation.experiments.AdRequestStrategy
import com.gartebex.sdk.mediation.experiments.PreloadAdInitExperiment
import com.gartebex.sdk.mediation.experiments.PreloadAdInitExperimentImpl
import com.gartebex.sdk.mediation.util.sdkLog
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.random.Random
import kotlin.time.Duration.Companion.milliseconds

/**
 * Main entry-point for the mediation SDK.
 *
 * Loads ads from the configured adapters for a placement, caches the results in [AdsCache]
 * and dispatches them to the requesting listeners.
 */
internal class GarteBexMediationManager(
    private val remoteConfiguration: RemoteConfiguration,
    private val adConfigurationProvider: AdConfigurationProvider,
    private val analyticsHelper: AnalyticsHelper,
    private val analyticsEngine: AnalyticsEngine,
    preloadAdInitExperiment: PreloadAdInitExperimentImpl,
    preferenceStore: PreferenceStoreImpl,
) : CoroutineScope {

    /**
     * Seen through the interface type from here on. It supplies the top ad units used by
     * preloadAds and the view counting of incrementAdUnitViewCount.
     */
    internal val preloadAdInitExperiment: PreloadAdInitExperiment = preloadAdInitExperiment
    /**
     * Holds the preload call counter under the key preloadCallCount and the stored
     * publisher-provided id that buildMediationAdConfiguration falls back to.
     */
    internal val preferenceStore: PreferenceStore = preferenceStore

    /**
     * Parent of every coroutine started through this scope. It is a plain Job, not a supervisor,
     * so a child that fails with an exception cancels it and the other running loads; cancelling
     * it stops all of them.
     */
    private val job: CompletableJob = Job()

    /**
     * Plain launch and async calls in this class therefore run on the main thread under job. The
     * per-type loaders also name Dispatchers.Main explicitly.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.Main

    // ── Adapter registry (maps SDK enum → live Adapter instance) ─────────────
    internal val adaptersBySdk: MutableMap<SDK, Adapter> = LinkedHashMap()

    // ── Config cache ─────────────────────────────────────────────────────────
    private val adConfiguration: AdConfiguration? get() = adConfigurationProvider.getAdConfiguration()

    /** The configuration as loaded now, read again on every call. */
    internal fun currentAdConfiguration(): AdConfiguration? = adConfiguration

    // ── Amazon price config and targeting config ─────────────────────────────
    private val priceConfig: PriceConfig? get() = adConfigurationProvider.getPriceConfig()
    /**
     * Like the price config, this is read from the provider on each access and is not stored in
     * this class.
     */
    internal val targetingConfig: TargetingConfig? get() = adConfigurationProvider.getTargetingConfig()

    /** The host's events listeners of each request. */
    internal val placementCache: MutableMap<AdRequestConfiguration, AdListenersWrapper> = LinkedHashMap()
    private var preloadEnabled = false

    // ── Init jobs — tracked so they can be awaited ───────────────────────────
    private var configFetchJob: Job? = null
    /**
     * awaitInitialization joins this job only while it is active; null means there is nothing to
     * wait for.
     */
    internal var initializationJob: Job? = null
    /**
     * Set by preloadAds to the job of each placement group it launches, so it ends up holding the
     * last one, and awaitPreload waits only for that load.
     */
    private var preloadJob: Job? = null

    /** The remote targeting rules (allow or block lists) by targeting key. */
    internal val targetingRules: LinkedHashMap<String, TargetingObject> = LinkedHashMap()

    // ── Pending app open ad ──────────────────────────────────────────────────
    internal var appOpenAd: MediationAppOpenAd? = null

    // ── Concurrency ──────────────────────────────────────────────────────────
    internal val requestMutex: Mutex by lazy { Mutex() }
    private val cacheMutex: Mutex by lazy { Mutex() }

    // ── Targeting key / value patterns ───────────────────────────────────────
    internal val targetingKeyRegex = Regex("^[a-zA-Z_][a-zA-Z0-9_]{0,19}\$")
    /**
     * This message goes with targetingKeyRegex, which needs a letter or underscore first and then
     * up to 19 letters, digits or underscores, so 1 to 20 chars. "_age1" passes, while "1age" and
     * any 21-char key fail.
     */
    internal val targetingKeyError = "Targeting Key Invalid , must start with letter/underscore, alphanumeric, 1-20 chars"
    /**
     * Accepts 1 to 40 chars of letters, digits, underscore, dash, dot or whitespace, and \s also
     * matches tabs and line breaks. "sports news" passes, while "a/b" and the empty string fail.
     */
    internal val targetingValueRegex = Regex("^[a-zA-Z0-9_\\-.\\s]{1,40}\$")
    internal val targetingValueError = "Targeting Value Invalid , must be alphanumeric, underscores, dashes, dots, spaces, 1-40 chars"

    /** Outcome of one load or cache attempt for a placement. */
    data class AttemptResult(
        val success: Boolean,
        val allAdaptersFailed: Boolean,
    )

    // ─────────────────────────────────────────────────────────────────────────
    // PRELOAD
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Preloads the ad units chosen by the preload-on-init experiment, at most
     * `maxPreloadCount` times.
     */
    internal suspend fun preloadAds(
        context: Context,
        adConfiguration: AdConfiguration?,
    ) {
        /**
         * Number of earlier preloadAds calls, read from the preference store. The cap check below
         * compares against it, and every path except the capped return stores it plus one.
         */
        val currentPreloadCallCount = preferenceStore.getLong("preloadCallCount")
        /**
         * Only the experiment with id preloadAdOnInitExperiment drives preloading. A null
         * configuration or experiment list leaves experiment null.
         */
        val experiment = adConfiguration?.config?.experiments
            ?.firstOrNull { it.id == "preloadAdOnInitExperiment" }
        if (experiment != null) {
            // A null maxPreloadCount means no cap. With maxPreloadCount 3 and a stored count of 3,
            // it returns before any load and the count stays 3. With a stored count of 2, it
            // preloads and stores 3.
            experiment.maxPreloadCount?.let { maxCount ->
                if (currentPreloadCallCount >= maxCount.toLong()) return
            }
        } else {
            // Without the experiment no preload runs, but the call is still counted.
            preferenceStore.putLong("preloadCallCount", currentPreloadCallCount + 1)
            return
        }

        /**
         * Ad units chosen by the experiment, grouped by placement. A null or empty map preloads
         * nothing, but the count still rises at the end.
         */
        val placementAdRequestConfigMap = preloadAdInitExperiment.getTopAdUnitIdsGroupedByPlacement(experiment)
        placementAdRequestConfigMap
            ?.takeIf { it.isNotEmpty() }
            ?.forEach { (_, experimentPlacements) ->
                val placementIds = experimentPlacements.map { placement ->
                    placement.adUnitId
                }

                // Only the first entry of each group is preloaded, and its request configuration
                // object is reused as is.
                experimentPlacements.firstOrNull()?.let { experimentPlacement ->
                    val requestConfiguration = experimentPlacement.config
                    // The context is written into that shared configuration before the load reads
                    // it in getAdRequestStrategy and buildMediationAdConfiguration.
                    requestConfiguration.context = context
                    // preloadAd launches and returns at once, so each group's assignment replaces
                    // the previous job. No listener is passed, so the outcome of these preloads is
                    // not reported.
                    preloadJob = preloadAd(requestConfiguration, null)
                }
            }

        /**
         * The call is counted right after launching, not after the loads finish, so preloads may
         * still be running when this returns.
         */
        preferenceStore.putLong("preloadCallCount", currentPreloadCallCount + 1)
    }

    /** Launches the preload of the placement that the given configuration requests. */
    internal fun preloadAd(
        adRequestConfiguration: AdRequestConfiguration,
        listener: AdsCacheEventListener?,
    ): Job = launch {
        // The job is returned to the caller immediately. A missing configuration or placement ends
        // it quietly, without any callback to listener.
        val configuration = adConfiguration ?: return@launch
        val placement = findPlacement(configuration, adRequestConfiguration.placement) ?: return@launch
        preloadAdForPlacement(adRequestConfiguration, listener, placement)
    }

    /**
     * Preloads every request configuration of the placement in ascending priority, all under one
     * auction id. Each configuration's loads start eagerly and are all awaited before the next
     * starts. loadAdsAsync skips direct adapters here and, when preloadEnabledAdapters is set, any
     * SDK outside it.
     */
    internal suspend fun preloadAdForPlacement(
        adRequestConfiguration: AdRequestConfiguration,
        listener: AdsCacheEventListener?,
        placement: Placement,
    ) {
        // One id for all the configurations of this preload, passed to every adapter request and
        // its logs.
        val auctionId = ULID.generate()
        for (requestConfiguration in placement.requestConfigurations.sortedBy { it.priority }) {
            val results = loadAdsAsync(
                sdkAdapters = requestConfiguration.sdkAdapters,
                adType = requestConfiguration.adType,
                requestPriority = requestConfiguration.priority,
                placement = placement,
                auctionId = auctionId,
                adRequestConfiguration = adRequestConfiguration,
                isPreload = true,
                excludeDirect = true,
            ).toMutableList().awaitAll()
            // Every non-direct success is cached, not just the best one; failures and null results
            // are dropped.
            results.filterIsInstance<AdSuccess<*>>().forEach { success ->
                if (!isDirectCacheEntry(success.value as CacheEntry)) {
                    AdsCache.putAd(placement.id, success.value as CacheEntry)
                }
            }
        }
        // The outcome is read from AdsCache for the placement, not from the results above, and is
        // reported only when a listener was given.
        if (AdsCache.hasAd(null, placement, null, null, null)) {
            listener?.onAdCached()
        } else if (listener != null) {
            // Error code 7 is the same caching failure that cacheAdsForPlacement reports on its
            // final attempt.
            listener.onAdCacheFailed(AdError(7, "Caching onFailure()"))
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // FETCH CONFIG
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Loads the remote configuration. On success, updates it when an Amazon partner is
     * enabled (otherwise resolves it) and fetches custom targeting when enabled.
     */
    internal suspend fun fetchConfig(context: Context) {
        // fetch reports success as a Boolean. On false nothing else runs, not even the INIT_CONFIG
        // log.
        val fetchResult = remoteConfiguration.fetch(context)

        if (!fetchResult) {
            return
        }

        // adConfiguration is read from the provider again here, after the fetch. A missing config
        // or partner list counts as having no Amazon partner.
        val amazonEnabled = (adConfiguration?.config?.adPartners ?: emptyList())
            .any { (it.sdk == SDK.AMAZON || it.sdk == SDK.AMAZON_DIRECT) && it.isEnabled }
        // An Amazon partner counts only if it is both AMAZON or AMAZON_DIRECT and enabled.
        // Otherwise the stored Amazon price config is cleared.
        if (amazonEnabled) {
            remoteConfiguration.fetchAmazonConfig(context)
        } else {
            remoteConfiguration.clearAmazonConfig()
        }

        // Only an explicit true enables the targeting fetch; null or false skips it.
        if (adConfiguration?.config?.customTargetingEnabled == true) {
            remoteConfiguration.fetchTargetingConfig(context)
        }

        // Reached only after a successful fetch, so the logged status is always "true".
        AdLogger.logEvent(
            reqId = "",
            eventType = EventType.INIT_CONFIG,
            extraParams = mapOf("status" to fetchResult.toString()),
        )
    }

    // ─────────────────────────────────────────────────────────────────────────
    // AWAIT INIT JOBS
    // ─────────────────────────────────────────────────────────────────────────

    /** Suspends until the config fetch job, if still active, completes. */
    internal suspend fun awaitConfigFetch() {
        // A null, finished or cancelled job is skipped, and so is a lazily created job that has
        // not started, because isActive is false in each case.
        configFetchJob?.takeIf { it.isActive }?.join()
    }

    /** Suspends until the SDK's initialization, if still running, completes. */
    internal suspend fun awaitInitialization() {
        // Same rule as awaitConfigFetch: join only while the job is active, otherwise return at
        // once.
        initializationJob?.takeIf { it.isActive }?.join()
    }

    /** Suspends until the preload job, if still active, completes. */
    private suspend fun awaitPreload() {
        // Waits only for the job last stored by preloadAds, not for earlier groups.
        preloadJob?.takeIf { it.isActive }?.join()
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PLACEMENT HELPERS
    // ─────────────────────────────────────────────────────────────────────────

    internal fun findPlacement(
        adConfiguration: AdConfiguration,
        placementId: String?,
    ): Placement? = adConfiguration.config.placements.find { it.id == placementId }

    /** Keeps GAM and AdMob adapters, and header bidding adapters that still contain any of them. */
    private fun filterAdapter(sdkAdapter: SdkAdapter): SdkAdapter? =
        when (sdkAdapter.getSDK()) {
            // GAM and AdMob adapters are kept unchanged; every other SDK except header bidding is
            // dropped by the else branch.
            SDK.GAM, SDK.ADMOB -> sdkAdapter

            // Header bidding is filtered recursively. A header bidding adapter holding GAM and
            // Amazon adapters becomes a copy holding only GAM. One holding only Amazon is dropped,
            // and so is one whose nested list is null.
            SDK.HEADER_BIDDING -> {
                val filteredAdapters = sdkAdapter.sdkAdapters
                    ?.mapNotNull { filterAdapter(it) }
                    ?: return null
                // copy keeps the adapter's other fields and replaces only the nested list with the
                // filtered one.
                if (filteredAdapters.isEmpty()) null else sdkAdapter.copy(sdkAdapters = filteredAdapters.toMutableList())
            }

            else -> null
        }

    /** Builds the placement used for retries, reduced to the adapters kept by [filterAdapter]. */
    private fun filterPlacement(placement: Placement): Placement? {
        // Each request configuration keeps only its filtered adapters, and configurations left
        // with none are dropped.
        val requestConfigurations = placement.requestConfigurations.mapNotNull { requestConfiguration ->
            val sdkAdapters = requestConfiguration.sdkAdapters.mapNotNull { filterAdapter(it) }
            if (sdkAdapters.isEmpty()) null else requestConfiguration.copy(sdkAdapters = sdkAdapters.toMutableList())
        }
        // Null when no configuration survives; both retry loops then make a single attempt with
        // the full placement.
        return if (requestConfigurations.isEmpty()) null else placement.copy(requestConfigurations = requestConfigurations.toMutableList())
    }

    /**
     * Tells the listener that the request found no ad, with error code 3, and logs an AD_RESPONSE
     * whose errorLog is "3".
     */
    private fun reportNoFill(
        auctionId: String,
        adRequestConfiguration: AdRequestConfiguration,
        placement: Placement,
        mediationAdRequestListener: MediationAdListener,
    ) {
        mediationAdRequestListener.onFailure(AdError(3, "No fill"))

        // In this log the adUnitId field carries the placement id, and reqId is the auction id
        // passed in.
        AdLogger.logEvent(
            reqId = auctionId,
            eventType = EventType.AD_RESPONSE,
            placementId = adRequestConfiguration.placement,
            adUnitId = placement.id,
            extraParams = mapOf(
                "errorLog" to "3",
            ),
        )
    }

    /**
     * Starts a shown banner's automatic refresh. Carousel and video banners use their own
     * startAutoRefresh, and other banners refresh only when they are RefreshableBannerAd; any
     * other banner is left alone.
     */
    internal fun startBannerAutoRefresh(mediationBannerAd: MediationBannerAd) {
        when (mediationBannerAd) {
            is MediationCarouselBannerAd -> mediationBannerAd.startAutoRefresh()
            is MediationBannerVideoAd -> mediationBannerAd.startAutoRefresh()
            else -> (mediationBannerAd as? RefreshableBannerAd)?.startAutoRefresh()
        }
    }

    /**
     * True for GARTEBEX_DIRECT ads. Every path in this class that puts into AdsCache checks this
     * first, so direct ads reach a listener directly and are never cached here.
     */
    internal fun isDirectCacheEntry(cacheEntry: CacheEntry): Boolean =
        cacheEntry.ad.sdk == SDK.GARTEBEX_DIRECT

    /**
     * When an ad is shown for a placement that takes part in the preload experiment,
     * increments the view count of its ad unit.
     */
    fun incrementAdUnitViewCount(
        cacheMap: AdCacheMap,
        adRequestConfiguration: AdRequestConfiguration,
    ) {
        // Returns without counting when the configuration, its experiment list or the
        // preloadAdOnInitExperiment entry is missing.
        val experiments = adConfiguration?.config?.experiments ?: return
        val experiment = experiments.find { it.id == "preloadAdOnInitExperiment" }
            ?: return
        // The count runs in a coroutine on the main thread, and the caller does not wait for it.
        launch {
            preloadAdInitExperiment.incrementViewCount(cacheMap, experiment, adRequestConfiguration)
        }
    }

    /**
     * Random pause before a retry, in milliseconds. The upper bound of nextLong is exclusive, so
     * 151 allows at most 150.
     */
    internal fun randomRetryDelay(iteration: Int): Long = when (iteration) {
        // Retry 1 waits 100 to 150 ms, and retry 2 and later wait 200 to 250 ms. With three
        // retries the pauses could be 137, 212 and 248 ms, each drawn anew.
        1 -> Random.nextLong(100, 151)
        else -> Random.nextLong(200, 251)
    }

    /**
     * After an ad impression, backfills the cache for the same placement
     * if backfill is enabled and the placement allows it.
     */
    internal fun cacheAdAfterAdImpression(adRequestConfiguration: AdRequestConfiguration, mediationSdk: SDK?) {
        // Impressions of direct ads never trigger a backfill.
        if (mediationSdk == SDK.GARTEBEX_DIRECT) return
        val configuration = adConfiguration ?: return
        // Backfill must be enabled explicitly; a null flag counts as off.
        if (configuration.config.enableBackfillAdRequestOnAdImpression != true) return
        val placement = findPlacement(configuration, adRequestConfiguration.placement) ?: return
        // Here null allows the backfill; only an explicit true turns it off for this placement.
        if (placement.disableBackfill == true) return
        // Runs without a listener, so the backfill outcome only shows up in logs. The same request
        // configuration is reused, targeting included.
        launch { cacheAd(adRequestConfiguration, null) }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // CACHING
    // ─────────────────────────────────────────────────────────────────────────

    suspend fun cacheAd(
        adRequestConfiguration: AdRequestConfiguration,
        listener: AdsCacheEventListener?,
    ) {
        // A fresh auction id for this backfill. The retry path replaces it for each later attempt.
        val auctionId = ULID.generate()
        // Logged before any check, so every call records a backfill request even when it fails
        // below.
        AdLogger.logEvent(
            reqId = auctionId,
            eventType = EventType.AD_REQUEST_BACKFILL,
            placementId = adRequestConfiguration.placement,
        )
        val configuration = adConfiguration
        // Without a configuration, a listener gets error 1 with a matching log; without a listener
        // the call just returns, with no error log.
        if (configuration == null) {
            if (listener != null) {
                val error = AdError(1, "Config not found")
                AdLogger.logEvent(
                    reqId = auctionId,
                    eventType = EventType.AD_REQUEST_BACKFILL,
                    placementId = adRequestConfiguration.placement,
                    extraParams = mapOf("errorLog" to "1"),
                )
                listener.onAdCacheFailed(error)
            }
            return
        }
        // Error 2 when the placement id is not in the current configuration, reported the same way
        // as error 1.
        val placement = findPlacement(configuration, adRequestConfiguration.placement)
        if (placement == null) {
            if (listener != null) {
                val error = AdError(2, "Placement not found")
                AdLogger.logEvent(
                    reqId = auctionId,
                    eventType = EventType.AD_REQUEST_BACKFILL,
                    placementId = adRequestConfiguration.placement,
                    extraParams = mapOf("errorLog" to "2"),
                )
                listener.onAdCacheFailed(error)
            }
            return
        }
        // A null retryCount means one attempt that is final, so its failure is reported. Any
        // retryCount, even 0, goes through the retry loop instead.
        if (placement.retryCount == null) {
            cacheAdsForPlacement(adRequestConfiguration, listener, placement, auctionId, true)
        } else {
            cacheAdsForPlacementWithRetry(adRequestConfiguration, listener, placement, auctionId)
        }
    }

    /**
     * One caching attempt using the placement's request flow strategy. Success is judged by asking
     * AdsCache, with only the placement given, whether it holds an ad afterwards. A failure is
     * reported to the listener and logged only when finalAttempt is true, so earlier retries fail
     * silently.
     */
    private suspend fun cacheAdsForPlacement(
        adRequestConfiguration: AdRequestConfiguration,
        listener: AdsCacheEventListener?,
        placement: Placement,
        auctionId: String,
        finalAttempt: Boolean,
    ): AttemptResult {
        val strategy = getAdRequestStrategy(placement, adRequestConfiguration)
        if (strategy == AdRequestStrategy.SEQUENTIAL) {
            cacheAdForPlacementSequential(adRequestConfiguration, placement, auctionId)
        } else {
            cacheAdForPlacementParallel(adRequestConfiguration, placement, auctionId)
        }
        if (AdsCache.hasAd(null, placement, null, null, null)) {
            listener?.onAdCached()
            AdLogger.logEvent(
                reqId = auctionId,
                eventType = EventType.AD_CACHED,
                placementId = adRequestConfiguration.placement,
                adUnitId = placement.id,
            )
            // Success sets allAdaptersFailed to false.
            return AttemptResult(true, false)
        }
        if (finalAttempt) {
            // Error 7 goes to the listener, logged as AD_CACHED with errorLog "4".
            listener?.onAdCacheFailed(AdError(7, "Caching onFailure()"))
            AdLogger.logEvent(
                reqId = auctionId,
                eventType = EventType.AD_CACHED,
                placementId = adRequestConfiguration.placement,
                adUnitId = placement.id,
                extraParams = mapOf("errorLog" to "4"),
            )
        }
        // Every failed attempt returns allAdaptersFailed true, which is what lets the retry loop
        // continue.
        return AttemptResult(false, true)
    }

    /**
     * Caches ads for the placement, retrying up to `retryCount` times with the
     * filtered placement after a short random delay.
     */
    private suspend fun cacheAdsForPlacementWithRetry(
        adRequestConfiguration: AdRequestConfiguration,
        listener: AdsCacheEventListener?,
        placement: Placement,
        auctionId: String,
    ) {
        // Retries use the placement reduced by filterPlacement. When nothing survives the filter,
        // only one attempt is made.
        val retryPlacement = filterPlacement(placement)
        // For example, retryCount 2 with a non-null filtered placement gives 3 attempts. A
        // negative retryCount is coerced to 0, which gives 1.
        val maxAttempts = if (retryPlacement == null) 1 else (placement.retryCount?.coerceAtLeast(0) ?: 0) + 1
        // Replaced for each retry, so each attempt logs and requests under its own auction id.
        var currentAuctionId = auctionId
        for (attempt in 0 until maxAttempts) {
            // Attempt 0 always uses the full placement, and later attempts use the filtered copy.
            val attemptPlacement = if (attempt == 0) placement else retryPlacement ?: return
            // Only the last attempt reports a failure to the listener. With 3 attempts, that is
            // attempt index 2.
            val finalAttempt = attempt == maxAttempts - 1
            if (attempt > 0) {
                val retryDelay = randomRetryDelay(attempt)
                Log.d(
                    "GartebexRetry",
                    "cacheAd retryDelay=" + retryDelay + "ms placement=" + adRequestConfiguration.placement + " retry=" + attempt,
                )
                // The pause suspends rather than blocks, and cancelling the scope cancels it.
                delay(retryDelay.milliseconds)
                // Each retry is logged as a new backfill request under its new id, like the log
                // cacheAd wrote for the first attempt.
                currentAuctionId = ULID.generate()
                AdLogger.logEvent(
                    reqId = currentAuctionId,
                    eventType = EventType.AD_REQUEST_BACKFILL,
                    placementId = adRequestConfiguration.placement,
                )
            }
            Log.d(
                "GartebexRetry",
                "cacheAd attempt=" + (attempt + 1) + "/" + maxAttempts + " placement=" + adRequestConfiguration.placement +
                    " finalAttempt=" + finalAttempt,
            )
            val result = cacheAdsForPlacement(adRequestConfiguration, listener, attemptPlacement, currentAuctionId, finalAttempt)
            Log.d(
                "GartebexRetry",
                "cacheAd result placement=" + adRequestConfiguration.placement + " success=" + result.success +
                    " allAdaptersFailed=" + result.allAdaptersFailed,
            )
            // A success stops the loop. A failure from cacheAdsForPlacement always has
            // allAdaptersFailed true, so the loop runs on until maxAttempts.
            if (result.success || !result.allAdaptersFailed) return
        }
    }

    /**
     * Sequential caching walks request configurations in ascending priority. Within each, it
     * starts the lazy adapter loads one at a time in adapter priority order and stops at the first
     * non-direct success. That one entry is cached, and all later configurations are skipped.
     */
    private suspend fun cacheAdForPlacementSequential(
        adRequestConfiguration: AdRequestConfiguration,
        placement: Placement,
        auctionId: String,
    ) {
        // Once set, the remaining configurations are passed over without creating any loads.
        var adCached = false
        for (requestConfiguration in placement.requestConfigurations.sortedBy { it.priority }) {
            if (adCached) continue
            // With LAZY, no adapter request starts until its await below, so loads after the first
            // success never start.
            val deferreds = loadAdsAsync(
                sdkAdapters = requestConfiguration.sdkAdapters,
                adType = requestConfiguration.adType,
                requestPriority = requestConfiguration.priority,
                placement = placement,
                auctionId = auctionId,
                adRequestConfiguration = adRequestConfiguration,
                start = CoroutineStart.LAZY,
                headerBiddingAdapters = requestConfiguration.headerBiddingAdapters,
                requestStrategy = AdRequestStrategy.SEQUENTIAL,
            ).toMutableList()
            for (deferred in deferreds) {
                val result = deferred.await()
                // A direct success is neither cached nor counted, so the next adapter is tried.
                if (result is AdSuccess<*> && !isDirectCacheEntry(result.value as CacheEntry)) {
                    AdsCache.putAd(placement.id, result.value as CacheEntry)
                    adCached = true
                    break
                }
            }
        }
    }

    /**
     * Parallel caching loads every request configuration in turn, all its adapters at once, and
     * caches every non-direct success. One call can therefore add several entries for the
     * placement.
     */
    private suspend fun cacheAdForPlacementParallel(
        adRequestConfiguration: AdRequestConfiguration,
        placement: Placement,
        auctionId: String,
    ) {
        for (requestConfiguration in placement.requestConfigurations.sortedBy { it.priority }) {
            // awaitAll waits for the whole configuration before the next one starts. Direct
            // adapters are also excluded in loadAdsAsync.
            val results = loadAdsAsync(
                sdkAdapters = requestConfiguration.sdkAdapters,
                adType = requestConfiguration.adType,
                requestPriority = requestConfiguration.priority,
                placement = placement,
                auctionId = auctionId,
                adRequestConfiguration = adRequestConfiguration,
                headerBiddingAdapters = requestConfiguration.headerBiddingAdapters,
                requestStrategy = AdRequestStrategy.PARALLEL,
                excludeDirect = true,
            ).awaitAll()
            results.filterIsInstance<AdSuccess<*>>().forEach { success ->
                val cacheEntry = success.value as CacheEntry
                if (!isDirectCacheEntry(cacheEntry)) {
                    Log.d("Multiple test", "puttingn ad " + cacheEntry.adUnitId)
                    AdsCache.putAd(placement.id, cacheEntry)
                }
            }
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // STRATEGY
    // ─────────────────────────────────────────────────────────────────────────

    /** Reads the ad request flow experiment of the placement; parallel when there is none. */
    private suspend fun getAdRequestStrategy(
        placement: Placement,
        adRequestConfiguration: AdRequestConfiguration,
    ): AdRequestStrategy {
        // Only an experiment with id adRequestFlowExp counts. Without it, or without any
        // experiments, the placement loads in parallel.
        val experiment = placement.experiments?.firstOrNull { it.id == "adRequestFlowExp" }
            ?: return AdRequestStrategy.PARALLEL
        val context = adRequestConfiguration.context
        val experimentId = experiment.id
        if (experimentId != "adRequestFlowExp") {
            throw UnsupportedOperationException()
        }
        // A new experiment object is built from the request's context on each call.
        val experimentManager = AdRequestFlowExperiment(context)
        val variant = experimentManager.getExperiment(placement.id, experiment)
        // The variant is matched against each AdRequestStrategy value. An unknown or null variant
        // falls back to PARALLEL.
        return AdRequestStrategy.values().firstOrNull { it.value == variant } ?: AdRequestStrategy.PARALLEL
    }

    // ─────────────────────────────────────────────────────────────────────────
    // LOADING
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Loads ads for the placement within [timeoutMs], retrying with the filtered placement.
     * Reports no fill when nothing was loaded and the listener got no response in time.
     */
    internal suspend fun loadAdsForPlacementWithRetry(
        adRequestConfiguration: AdRequestConfiguration,
        listener: MediationAdListener,
        placement: Placement,
        auctionId: String,
        timeoutMs: Long,
    ) {
        // Retries use the filtered placement as in the caching loop. When nothing survives the
        // filter, there is a single attempt.
        val retryPlacement = filterPlacement(placement)
        // For example, retryCount 1 gives 2 attempts, and a negative retryCount gives 1.
        val maxAttempts = if (retryPlacement == null) 1 else (placement.retryCount?.coerceAtLeast(0) ?: 0) + 1
        var currentAuctionId = auctionId
        var adLoaded = false
        // Shared with ResponseTrackingListener, which is passed to every attempt in place of the
        // host listener. It is read after the timeout to decide on a final no fill.
        val responded = AtomicBoolean(false)
        val responseTrackingListener = ResponseTrackingListener(responded, listener)
        // When timeoutMs runs out, withTimeoutOrNull cancels the running attempt and any retry
        // pause, and yields null. With timeoutMs 3000 and a first attempt still waiting at 3 s,
        // completed is null.
        val completed = withTimeoutOrNull(timeoutMs.milliseconds) {
            for (attempt in 0 until maxAttempts) {
                // Attempt 0 uses the full placement, and retries use the filtered one.
                val attemptPlacement = if (attempt == 0) placement else retryPlacement ?: return@withTimeoutOrNull false
                if (attempt > 0) {
                    // Same jittered pause as the caching retries. A retry gets a new auction id
                    // but no separate request log here.
                    delay(randomRetryDelay(attempt).milliseconds)
                    currentAuctionId = ULID.generate()
                }
                // The last attempt is final, so loadAdsForPlacement itself reports no fill through
                // the wrapping listener.
                val result = loadAdsForPlacement(
                    adRequestConfiguration,
                    responseTrackingListener,
                    attemptPlacement,
                    currentAuctionId,
                    attempt == maxAttempts - 1,
                )
                if (result.success) {
                    adLoaded = true
                    return@withTimeoutOrNull true
                }
                // Both load paths return allAdaptersFailed true on every failure, so in practice
                // the loop ends early only on success.
                if (!result.allAdaptersFailed) return@withTimeoutOrNull true
            }
            // Every attempt failed: this yields false rather than null, but the check below treats
            // the two alike.
            false
        }
        // Both null (timed out) and false pass the first test. No fill is reported only if no ad
        // was loaded and the shared flag is still false. It goes to the raw listener under the
        // first auction id.
        if (completed != true && !adLoaded && !responded.get()) {
            Log.d("GartebexRetry", "loadAd timeout=" + timeoutMs + "ms placement=" + adRequestConfiguration.placement)
            reportNoFill(auctionId, adRequestConfiguration, placement, listener)
        }
    }

    /**
     * One load attempt that also delivers the ad. SEQUENTIAL from the experiment picks the
     * one-at-a-time path, and anything else picks the parallel path. finalAttempt defaults to
     * true, so a direct caller gets a no fill report on failure.
     */
    internal suspend fun loadAdsForPlacement(
        adRequestConfiguration: AdRequestConfiguration,
        listener: MediationAdListener,
        placement: Placement,
        auctionId: String,
        finalAttempt: Boolean = true,
    ): AttemptResult {
        val strategy = getAdRequestStrategy(placement, adRequestConfiguration)
        if (strategy != AdRequestStrategy.SEQUENTIAL) {
            return loadAdForPlacementParallel(adRequestConfiguration, listener, placement, auctionId, finalAttempt)
        }
        return loadAdsForPlacementSequential(adRequestConfiguration, listener, placement, auctionId, finalAttempt)
    }

    /** Passes each ad result to [onResult] as soon as its load completes. */
    private suspend fun awaitHighestPriorityAdResult(
        placement: Placement,
        deferreds: List<Deferred<AdResult<CacheEntry>?>>,
        onResult: suspend (AdResult<CacheEntry>?) -> Unit,
    ) {
        // With no loads, onResult is never called.
        if (deferreds.isEmpty()) return
        // select resumes with the first load to complete and passes only that result on; the
        // others keep running for the caller to await. If several are already complete, select
        // takes the first clause, which is the highest-priority adapter because loadAdsAsync
        // sorted them.
        select<Unit> {
            deferreds.forEach { deferred ->
                deferred.onAwait { result -> onResult(result) }
            }
        }
    }

    /**
     * Parallel load: for each request configuration in ascending priority, all adapters start at
     * once. The first finished result can be delivered right away, and then the remaining loads
     * are awaited and cached. Later configurations still load after an ad is delivered, which only
     * adds to the cache.
     */
    private suspend fun loadAdForPlacementParallel(
        adRequestConfiguration: AdRequestConfiguration,
        listener: MediationAdListener,
        placement: Placement,
        auctionId: String,
        finalAttempt: Boolean,
    ): AttemptResult {
        var adLoaded = false
        var adReceived = false
        for (requestConfiguration in placement.requestConfigurations.sortedBy { it.priority }) {
            // Loads start eagerly with the default start, so all adapters of this configuration
            // request at the same time.
            val deferreds = loadAdsAsync(
                sdkAdapters = requestConfiguration.sdkAdapters,
                adType = requestConfiguration.adType,
                requestPriority = requestConfiguration.priority,
                placement = placement,
                auctionId = auctionId,
                adRequestConfiguration = adRequestConfiguration,
                headerBiddingAdapters = requestConfiguration.headerBiddingAdapters,
                requestStrategy = AdRequestStrategy.PARALLEL,
            ).toMutableList()
            // Remembers the entry already handled from the first result, so the second pass
            // neither caches nor delivers it again.
            var firstEntry: CacheEntry? = null
            // The callback acts only on a success while nothing has been delivered yet. A first
            // result that failed or was null does nothing, and the code below takes over.
            awaitHighestPriorityAdResult(placement, deferreds) { result ->
                if (!adLoaded && result is AdSuccess<*>) {
                    val cacheEntry = result.value as CacheEntry
                    firstEntry = cacheEntry
                    // A direct ad skips the cache and goes to the listener as is.
                    if (isDirectCacheEntry(cacheEntry)) {
                        dispatchDirectAdLoadedEvent(cacheEntry, listener)
                        adLoaded = true
                    } else {
                        // A non-direct ad is cached first. The ad delivered is whatever
                        // DispatchAdLoadedEventFromAdsCache takes from the cache for the
                        // placement; this entry is not passed to it directly.
                        AdsCache.putAd(placement.id, cacheEntry)
                        adLoaded = dispatchAdLoadedEventFromAdsCache(
                            adRequestConfiguration, listener, placement, auctionId, null, finalAttempt, false,
                        )
                    }
                    // adReceived follows adLoaded and is set only when the dispatch succeeded.
                    if (adLoaded) adReceived = true
                }
            }
            // After the first result, every load of this configuration is awaited. The other
            // non-direct successes fill the cache, and a direct ad is delivered only if nothing
            // has been delivered yet.
            val results = deferreds.awaitAll()
            for (success in results.filterIsInstance<AdSuccess<*>>()) {
                val cacheEntry = success.value as CacheEntry
                // Identity comparison, so an equal but distinct entry is still processed.
                if (cacheEntry === firstEntry) continue
                if (isDirectCacheEntry(cacheEntry)) {
                    // A direct ad is delivered only if nothing was delivered yet. Otherwise it is
                    // dropped and never cached.
                    if (!adLoaded) {
                        dispatchDirectAdLoadedEvent(cacheEntry, listener)
                        adLoaded = true
                    }
                    continue
                }
                AdsCache.putAd(placement.id, cacheEntry)
            }
            // Covers a first result that failed or a dispatch that returned false. If the
            // remaining loads filled the cache, an ad is delivered from it now.
            if (!adLoaded && AdsCache.hasAd(null, placement, null, null, null)) {
                adLoaded = dispatchAdLoadedEventFromAdsCache(
                    adRequestConfiguration, listener, placement, auctionId, null, finalAttempt, false,
                )
                if (adLoaded) adReceived = true
            }
        }
        // No fill goes out only on the final attempt, so earlier attempts stay silent and the
        // retry loop can try again.
        if (!adLoaded && finalAttempt) {
            reportNoFill(auctionId, adRequestConfiguration, placement, listener)
        }
        // Worked example: adLoaded true gives (true, false), and otherwise (false, true), because
        // adReceived is never true without adLoaded.
        return AttemptResult(adLoaded, !adLoaded && !adReceived)
    }

    /**
     * Sequential load: adapters start lazily one at a time, and the first success ends its
     * configuration. A success whose dispatch fails still ends that configuration, and the next
     * configuration is tried.
     */
    private suspend fun loadAdsForPlacementSequential(
        adRequestConfiguration: AdRequestConfiguration,
        listener: MediationAdListener,
        placement: Placement,
        auctionId: String,
        finalAttempt: Boolean,
    ): AttemptResult {
        var adLoaded = false
        var adReceived = false
        for (requestConfiguration in placement.requestConfigurations.sortedBy { it.priority }) {
            // Once an ad is delivered, later configurations are skipped without starting any load.
            if (adLoaded) continue
            // Direct adapters are excluded here, unlike the parallel load path.
            val deferreds = loadAdsAsync(
                sdkAdapters = requestConfiguration.sdkAdapters,
                adType = requestConfiguration.adType,
                requestPriority = requestConfiguration.priority,
                placement = placement,
                auctionId = auctionId,
                adRequestConfiguration = adRequestConfiguration,
                start = CoroutineStart.LAZY,
                headerBiddingAdapters = requestConfiguration.headerBiddingAdapters,
                requestStrategy = AdRequestStrategy.SEQUENTIAL,
                excludeDirect = true,
            ).toMutableList()
            for (deferred in deferreds) {
                // Awaiting a lazy deferred starts it, so each adapter request begins only after
                // the previous one finished without success.
                val result = deferred.await()
                if (result is AdSuccess<*>) {
                    val cacheEntry = result.value as CacheEntry
                    if (isDirectCacheEntry(cacheEntry)) {
                        dispatchDirectAdLoadedEvent(cacheEntry, listener)
                        adLoaded = true
                        adReceived = true
                        break
                    }
                    // Cached before the dispatch, because the dispatch picks its ad from AdsCache
                    // for the placement.
                    AdsCache.putAd(placement.id, cacheEntry)
                    adLoaded = dispatchAdLoadedEventFromAdsCache(
                        adRequestConfiguration, listener, placement, auctionId, null, finalAttempt, false,
                    )
                    if (adLoaded) adReceived = true
                    // The break applies whether or not the dispatch succeeded, so later adapters
                    // of this configuration never start.
                    break
                }
            }
        }
        // Same rule as the parallel path: no fill is reported only on the final attempt.
        if (!adLoaded && finalAttempt) {
            reportNoFill(auctionId, adRequestConfiguration, placement, listener)
        }
        return AttemptResult(adLoaded, !adLoaded && !adReceived)
    }

    /**
     * Delivers an entry's ad straight to the listener by its runtime type, on the main thread,
     * without going through AdsCache.
     */
    internal suspend fun dispatchDirectAdLoadedEvent(
        entry: CacheEntry,
        listener: MediationAdListener,
    ) {
        withContext(Dispatchers.Main) {
            // Branches are tried top to bottom, and the first matching type wins. A unified ad
            // goes out as its banner, else its native ad, else its native custom format ad; with
            // all three null nothing is delivered. Any other ad type throws IllegalStateException.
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

    /** Hands a cached ad of the placement to the listener; returns whether one was dispatched. */
    internal suspend fun dispatchAdLoadedEventFromAdsCache(
        adRequestConfiguration: AdRequestConfiguration,
        listener: MediationAdListener,
        placement: Placement,
        auctionId: String,
        cacheEntry: CacheEntry? = null,
        finalAttempt: Boolean,
        isBackfill: Boolean,
    ): Boolean = withContext(Dispatchers.Main) {
        // Switches to the main thread and leaves the choice of cached ad and the listener call to
        // DispatchAdLoadedEventFromAdsCache, which receives this manager.
        DispatchAdLoadedEventFromAdsCache(
            adRequestConfiguration, this@GarteBexMediationManager, listener, placement, auctionId, finalAttempt, isBackfill,
        ).dispatch(this@GarteBexMediationManager)
    }

    /**
     * Starts one load per adapter, sorted by priority. Adapters whose ad is already cached
     * yield nothing; header bidding adapters are loaded recursively.
     */
    private suspend fun loadAdsAsync(
        sdkAdapters: List<SdkAdapter>,
        adType: AdType?,
        requestPriority: Double,
        placement: Placement,
        auctionId: String,
        adRequestConfiguration: AdRequestConfiguration,
        isPreload: Boolean = false,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        isHeaderBidding: Boolean = false,
        headerBiddingAdapters: List<SdkAdapter>? = null,
        requestStrategy: AdRequestStrategy? = null,
        excludeDirect: Boolean = false,
    ): List<Deferred<AdResult<CacheEntry>?>> {
        // Deferreds in adapter priority order. Adapters that yield no load are left out, so the
        // list may be shorter than sdkAdapters, or empty.
        val deferreds = ArrayList<Deferred<AdResult<CacheEntry>?>>()
        // Ascending priority, so lower numbers come first. sortedBy is stable, so equal priorities
        // keep their configured order.
        for (sdkAdapter in sdkAdapters.sortedBy { it.priority }) {
            val deferred: Deferred<AdResult<CacheEntry>?>? = run loadAdapter@{
                // Thrown while handling the first adapter, so a null adType with a non-empty list
                // fails the whole call; an empty list simply returns an empty result.
                if (adType == null) {
                    throw Throwable("Unsupported ad type")
                }
                val sdk = sdkAdapter.getSDK()
                // Direct ads are skipped for preloads and when excluded; preloads only use enabled adapters.
                if (sdk == SDK.GARTEBEX_DIRECT && (isPreload || excludeDirect)) return@loadAdapter null
                // For preloads, a non-null preloadEnabledAdapters acts as an allow list of SDKs,
                // and null allows every SDK.
                if (isPreload) {
                    val preloadEnabledAdapters = adConfiguration?.config?.preloadEnabledAdapters
                    if (preloadEnabledAdapters != null && sdk !in preloadEnabledAdapters) return@loadAdapter null
                }

                // A header bidding adapter with nested adapters becomes one deferred over all of
                // them. One without nested adapters falls through to the per-type load of its own
                // SDK.
                if (sdk == SDK.HEADER_BIDDING) {
                    val nestedAdapters = sdkAdapter.sdkAdapters
                    if (nestedAdapters != null) {
                        sdkLog("CustomMediationEvent", "Header bidding adapter called")
                        // Nested loads set isHeaderBidding, which skips the cache checks below for
                        // them. They get no request strategy and no header bidding adapter list.
                        val headerBiddingResults = loadAdsAsync(
                            sdkAdapters = nestedAdapters,
                            adType = adType,
                            requestPriority = requestPriority,
                            placement = placement,
                            auctionId = auctionId,
                            adRequestConfiguration = adRequestConfiguration,
                            isPreload = isPreload,
                            start = start,
                            isHeaderBidding = true,
                            excludeDirect = excludeDirect,
                        )
                        // Runs on the manager's scope. Nested results [failure, success, null]
                        // give the success, [failure, null] give the failure, and no nested loads
                        // give null.
                        return@loadAdapter async {
                            val results = headerBiddingResults.awaitAll()
                            results.firstOrNull { it is AdSuccess<*> } ?: results.firstOrNull()
                        }
                    }
                }

                // NATIVE_CUSTOM stays custom only when the adapter names a format id; with a null
                // or empty id it loads as NATIVE. Other types pass through unchanged.
                val resolvedAdType = if (adType == AdType.NATIVE_CUSTOM && !sdkAdapter.nativeCustomFormatId.isNullOrEmpty()) {
                    AdType.NATIVE_CUSTOM
                } else if (adType == AdType.NATIVE_CUSTOM) {
                    AdType.NATIVE
                } else {
                    adType
                }

                // Top-level adapters only: the load is skipped when the cache already holds a
                // matching ad for this type, placement, SDK, ad unit and targeting.
                if (!isHeaderBidding) {
                    val adUnitId = sdkAdapter.adUnitId
                    val customTargetingValues = adRequestConfiguration.customTargetingValues
                    if (AdsCache.hasAd(resolvedAdType, placement, sdk, adUnitId, customTargetingValues)) return@loadAdapter null
                    if (sdk != SDK.GARTEBEX_DIRECT) {
                        // For non-direct SDKs, a matching ad cached for another placement is
                        // reused. The deferred completes with it without any adapter request.
                        val cacheEntry = AdsCache.getAdFromOtherPlacements(
                            resolvedAdType,
                            placement,
                            sdk,
                            sdkAdapter.adUnitId,
                            adRequestConfiguration.customTargetingValues,
                        )
                        if (cacheEntry != null) {
                            return@loadAdapter async { AdSuccess(cacheEntry) }
                        }
                    }
                }

                // Header bidding data is built from the strategy name and the config's enabled
                // targeting sets. Nested header bidding loads pass a null strategy.
                val enabledTargetingSets = adConfiguration?.config?.targeting?.enabledTargetingSets
                val headerBiddingData = buildHeaderBiddingData(requestStrategy?.name, enabledTargetingSets)
                // Covers every AdType. Each branch yields null when no adapter is registered for
                // the SDK, which drops this adapter from the result.
                when (resolvedAdType) {
                    AdType.BANNER -> loadBannerAd(
                        auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding, requestPriority, start,
                    )
                    AdType.CAROUSEL_BANNER -> loadCarouselBannerAd(
                        auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding, requestPriority, start,
                    )
                    AdType.BANNER_VIDEO -> loadBannerVideoAd(
                        auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding, requestPriority, start,
                    )
                    AdType.NATIVE -> loadNativeAd(
                        auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding, requestPriority, start,
                    )
                    AdType.NATIVE_REWARD -> loadNativeRewardAd(
                        auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding, requestPriority, start,
                    )
                    AdType.CAROUSEL_NATIVE -> loadCarouselNativeAd(
                        auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding, requestPriority, start,
                    )
                    AdType.INTERSTITIAL -> loadInterstitialAd(
                        auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding, requestPriority, start,
                    )
                    AdType.REWARDED -> loadRewarded(
                        auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding, requestPriority, start,
                    )
                    AdType.REWARDED_INTERSTITIAL -> loadRewardedInterstitialAd(
                        auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding, requestPriority, start,
                    )
                    AdType.UNIFIED -> loadUnifiedAd(
                        auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding, requestPriority, start,
                    )
                    AdType.NATIVE_CUSTOM -> loadNativeCustomFormatAd(
                        auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding, requestPriority, start,
                    )
                    AdType.APP_OPEN -> loadAppOpenAd(
                        auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding, requestPriority, start,
                    )
                    AdType.UNIFIED_AOI -> loadUnifiedAoiAd(
                        auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding, requestPriority, start,
                    )
                    AdType.VIDEO -> loadVideoAd(
                        auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding, requestPriority, start,
                    )
                }
            }
            if (deferred != null) {
                deferreds.add(deferred)
            }
        }
        return deferreds
    }

    // ─────────────────────────────────────────────────────────────────────────
    // PER AD TYPE LOADS
    // ─────────────────────────────────────────────────────────────────────────

    private fun loadBannerAd(
        auctionId: String,
        placement: Placement,
        sdkAdapter: SdkAdapter,
        adRequestConfiguration: AdRequestConfiguration,
        headerBiddingData: LinkedHashMap<String, Any?>,
        isHeaderBidding: Boolean,
        requestPriority: Double,
        start: CoroutineStart,
    ): Deferred<AdResult<CacheEntry>?>? {
        // No registered adapter for the SDK means no load. The configuration is built before the
        // coroutine, on the caller's thread.
        val adapter = adaptersBySdk[sdkAdapter.getSDK()] ?: return null
        val mediationAdConfiguration = buildMediationAdConfiguration(
            auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding,
        )
        // Adapter and request priorities are captured now and passed into the load, which receives
        // them as its first two values.
        val adapterPriority = sdkAdapter.priority
        // Runs on the main thread. start passes the caller's LAZY or eager choice through, which
        // is what makes the sequential flow one-at-a-time.
        return async(Dispatchers.Main, start) {
            com.gartebex.sdk.mediation.loadBannerAd(adapterPriority, requestPriority, adRequestConfiguration, adapter, this@GarteBexMediationManager, mediationAdConfiguration)
        }
    }

    private fun loadCarouselBannerAd(
        auctionId: String,
        placement: Placement,
        sdkAdapter: SdkAdapter,
        adRequestConfiguration: AdRequestConfiguration,
        headerBiddingData: LinkedHashMap<String, Any?>,
        isHeaderBidding: Boolean,
        requestPriority: Double,
        start: CoroutineStart,
    ): Deferred<AdResult<CacheEntry>?>? {
        // As in loadBannerAd, a missing adapter yields null and the configuration is built up
        // front.
        val adapter = adaptersBySdk[sdkAdapter.getSDK()] ?: return null
        val mediationAdConfiguration = buildMediationAdConfiguration(
            auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding,
        )
        val adapterPriority = sdkAdapter.priority
        return async(Dispatchers.Main, start) {
            // Carousel banners use their own top-level loader with the same argument order as
            // banners.
            com.gartebex.sdk.mediation.loadCarouselBannerAd(adapterPriority, requestPriority, adRequestConfiguration, adapter, this@GarteBexMediationManager, mediationAdConfiguration)
        }
    }

    private fun loadBannerVideoAd(
        auctionId: String,
        placement: Placement,
        sdkAdapter: SdkAdapter,
        adRequestConfiguration: AdRequestConfiguration,
        headerBiddingData: LinkedHashMap<String, Any?>,
        isHeaderBidding: Boolean,
        requestPriority: Double,
        start: CoroutineStart,
    ): Deferred<AdResult<CacheEntry>?>? {
        // Banner video loads follow the banner pattern, including the passed-through start mode.
        val adapter = adaptersBySdk[sdkAdapter.getSDK()] ?: return null
        val mediationAdConfiguration = buildMediationAdConfiguration(
            auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding,
        )
        val adapterPriority = sdkAdapter.priority
        return async(Dispatchers.Main, start) {
            com.gartebex.sdk.mediation.loadBannerVideoAd(adapterPriority, requestPriority, adRequestConfiguration, adapter, this@GarteBexMediationManager, mediationAdConfiguration)
        }
    }

    /**
     * Null when no adapter is registered for the SDK, which also covers NATIVE_CUSTOM requests
     * that were downgraded to NATIVE.
     */
    private fun loadNativeAd(
        auctionId: String,
        placement: Placement,
        sdkAdapter: SdkAdapter,
        adRequestConfiguration: AdRequestConfiguration,
        headerBiddingData: LinkedHashMap<String, Any?>,
        isHeaderBidding: Boolean,
        requestPriority: Double,
        start: CoroutineStart,
    ): Deferred<AdResult<CacheEntry>?>? {
        val adapter = adaptersBySdk[sdkAdapter.getSDK()] ?: return null
        val mediationAdConfiguration = buildMediationAdConfiguration(
            auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding,
        )
        val adapterPriority = sdkAdapter.priority
        return async(Dispatchers.Main, start) {
            // Native loads go through awaitNativeAd, which takes the configuration and adapter
            // before the priorities.
            awaitNativeAd(mediationAdConfiguration, adapter, adapterPriority, requestPriority, adRequestConfiguration, this@GarteBexMediationManager)
        }
    }

    private fun loadNativeRewardAd(
        auctionId: String,
        placement: Placement,
        sdkAdapter: SdkAdapter,
        adRequestConfiguration: AdRequestConfiguration,
        headerBiddingData: LinkedHashMap<String, Any?>,
        isHeaderBidding: Boolean,
        requestPriority: Double,
        start: CoroutineStart,
    ): Deferred<AdResult<CacheEntry>?>? {
        // Native reward loads follow the banner pattern with their own top-level loader.
        val adapter = adaptersBySdk[sdkAdapter.getSDK()] ?: return null
        val mediationAdConfiguration = buildMediationAdConfiguration(
            auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding,
        )
        val adapterPriority = sdkAdapter.priority
        return async(Dispatchers.Main, start) {
            com.gartebex.sdk.mediation.loadNativeRewardAd(adapterPriority, requestPriority, adRequestConfiguration, adapter, this@GarteBexMediationManager, mediationAdConfiguration)
        }
    }

    private fun loadCarouselNativeAd(
        auctionId: String,
        placement: Placement,
        sdkAdapter: SdkAdapter,
        adRequestConfiguration: AdRequestConfiguration,
        headerBiddingData: LinkedHashMap<String, Any?>,
        isHeaderBidding: Boolean,
        requestPriority: Double,
        start: CoroutineStart,
    ): Deferred<AdResult<CacheEntry>?>? {
        // Carousel native loads follow the same pattern as carousel banners.
        val adapter = adaptersBySdk[sdkAdapter.getSDK()] ?: return null
        val mediationAdConfiguration = buildMediationAdConfiguration(
            auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding,
        )
        val adapterPriority = sdkAdapter.priority
        return async(Dispatchers.Main, start) {
            com.gartebex.sdk.mediation.loadCarouselNativeAd(adapterPriority, requestPriority, adRequestConfiguration, adapter, this@GarteBexMediationManager, mediationAdConfiguration)
        }
    }

    private fun loadInterstitialAd(
        auctionId: String,
        placement: Placement,
        sdkAdapter: SdkAdapter,
        adRequestConfiguration: AdRequestConfiguration,
        headerBiddingData: LinkedHashMap<String, Any?>,
        isHeaderBidding: Boolean,
        requestPriority: Double,
        start: CoroutineStart,
    ): Deferred<AdResult<CacheEntry>?>? {
        // Interstitial loads also return null without a registered adapter.
        val adapter = adaptersBySdk[sdkAdapter.getSDK()] ?: return null
        val mediationAdConfiguration = buildMediationAdConfiguration(
            auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding,
        )
        val adapterPriority = sdkAdapter.priority
        return async(Dispatchers.Main, start) {
            // Interstitials go through awaitInterstitialAd, with the same argument order as
            // awaitNativeAd.
            awaitInterstitialAd(mediationAdConfiguration, adapter, adapterPriority, requestPriority, adRequestConfiguration, this@GarteBexMediationManager)
        }
    }

    private fun loadRewarded(
        auctionId: String,
        placement: Placement,
        sdkAdapter: SdkAdapter,
        adRequestConfiguration: AdRequestConfiguration,
        headerBiddingData: LinkedHashMap<String, Any?>,
        isHeaderBidding: Boolean,
        requestPriority: Double,
        start: CoroutineStart,
    ): Deferred<AdResult<CacheEntry>?>? {
        val adapter = adaptersBySdk[sdkAdapter.getSDK()] ?: return null
        val mediationAdConfiguration = buildMediationAdConfiguration(
            auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding,
        )
        val adapterPriority = sdkAdapter.priority
        return async(Dispatchers.Main, start) {
            // Rewarded loads call loadRewardedAd, whose name differs from this method's.
            com.gartebex.sdk.mediation.loadRewardedAd(adapterPriority, requestPriority, adRequestConfiguration, adapter, this@GarteBexMediationManager, mediationAdConfiguration)
        }
    }

    private fun loadRewardedInterstitialAd(
        auctionId: String,
        placement: Placement,
        sdkAdapter: SdkAdapter,
        adRequestConfiguration: AdRequestConfiguration,
        headerBiddingData: LinkedHashMap<String, Any?>,
        isHeaderBidding: Boolean,
        requestPriority: Double,
        start: CoroutineStart,
    ): Deferred<AdResult<CacheEntry>?>? {
        val adapter = adaptersBySdk[sdkAdapter.getSDK()] ?: return null
        val mediationAdConfiguration = buildMediationAdConfiguration(
            auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding,
        )
        val adapterPriority = sdkAdapter.priority
        return async(Dispatchers.Main, start) {
            // Rewarded interstitial loads use their own top-level loader.
            com.gartebex.sdk.mediation.loadRewardedInterstitialAd(adapterPriority, requestPriority, adRequestConfiguration, adapter, this@GarteBexMediationManager, mediationAdConfiguration)
        }
    }

    private fun loadUnifiedAd(
        auctionId: String,
        placement: Placement,
        sdkAdapter: SdkAdapter,
        adRequestConfiguration: AdRequestConfiguration,
        headerBiddingData: LinkedHashMap<String, Any?>,
        isHeaderBidding: Boolean,
        requestPriority: Double,
        start: CoroutineStart,
    ): Deferred<AdResult<CacheEntry>?>? {
        val adapter = adaptersBySdk[sdkAdapter.getSDK()] ?: return null
        val mediationAdConfiguration = buildMediationAdConfiguration(
            auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding,
        )
        val adapterPriority = sdkAdapter.priority
        return async(Dispatchers.Main, start) {
            // Unified loads can produce a banner, native or custom format ad, which
            // dispatchDirectAdLoadedEvent unpacks in that order.
            com.gartebex.sdk.mediation.loadUnifiedAd(adapterPriority, requestPriority, adRequestConfiguration, adapter, this@GarteBexMediationManager, mediationAdConfiguration)
        }
    }

    private fun loadNativeCustomFormatAd(
        auctionId: String,
        placement: Placement,
        sdkAdapter: SdkAdapter,
        adRequestConfiguration: AdRequestConfiguration,
        headerBiddingData: LinkedHashMap<String, Any?>,
        isHeaderBidding: Boolean,
        requestPriority: Double,
        start: CoroutineStart,
    ): Deferred<AdResult<CacheEntry>?>? {
        val adapter = adaptersBySdk[sdkAdapter.getSDK()] ?: return null
        val mediationAdConfiguration = buildMediationAdConfiguration(
            auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding,
        )
        val adapterPriority = sdkAdapter.priority
        return async(Dispatchers.Main, start) {
            // Reached only for NATIVE_CUSTOM requests whose adapter named a format id.
            com.gartebex.sdk.mediation.loadNativeCustomFormatAd(adapterPriority, requestPriority, adRequestConfiguration, adapter, this@GarteBexMediationManager, mediationAdConfiguration)
        }
    }

    private fun loadAppOpenAd(
        auctionId: String,
        placement: Placement,
        sdkAdapter: SdkAdapter,
        adRequestConfiguration: AdRequestConfiguration,
        headerBiddingData: LinkedHashMap<String, Any?>,
        isHeaderBidding: Boolean,
        requestPriority: Double,
        start: CoroutineStart,
    ): Deferred<AdResult<CacheEntry>?>? {
        val adapter = adaptersBySdk[sdkAdapter.getSDK()] ?: return null
        val mediationAdConfiguration = buildMediationAdConfiguration(
            auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding,
        )
        val adapterPriority = sdkAdapter.priority
        return async(Dispatchers.Main, start) {
            // App open loads build a LoadAppOpenAdTask inside the coroutine and await its load.
            LoadAppOpenAdTask(adapterPriority, requestPriority, mediationAdConfiguration, adapter, adRequestConfiguration, this@GarteBexMediationManager).load()
        }
    }

    private fun loadUnifiedAoiAd(
        auctionId: String,
        placement: Placement,
        sdkAdapter: SdkAdapter,
        adRequestConfiguration: AdRequestConfiguration,
        headerBiddingData: LinkedHashMap<String, Any?>,
        isHeaderBidding: Boolean,
        requestPriority: Double,
        start: CoroutineStart,
    ): Deferred<AdResult<CacheEntry>?>? {
        val adapter = adaptersBySdk[sdkAdapter.getSDK()] ?: return null
        val mediationAdConfiguration = buildMediationAdConfiguration(
            auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding,
        )
        val adapterPriority = sdkAdapter.priority
        return async(Dispatchers.Main, start) {
            // Unified AOI loads follow the banner pattern with their own top-level loader.
            com.gartebex.sdk.mediation.loadUnifiedAoiAd(adapterPriority, requestPriority, adRequestConfiguration, adapter, this@GarteBexMediationManager, mediationAdConfiguration)
        }
    }

    private fun loadVideoAd(
        auctionId: String,
        placement: Placement,
        sdkAdapter: SdkAdapter,
        adRequestConfiguration: AdRequestConfiguration,
        headerBiddingData: LinkedHashMap<String, Any?>,
        isHeaderBidding: Boolean,
        requestPriority: Double,
        start: CoroutineStart,
    ): Deferred<AdResult<CacheEntry>?>? {
        val adapter = adaptersBySdk[sdkAdapter.getSDK()] ?: return null
        val mediationAdConfiguration = buildMediationAdConfiguration(
            auctionId, placement, sdkAdapter, adRequestConfiguration, headerBiddingData, isHeaderBidding,
        )
        val adapterPriority = sdkAdapter.priority
        return async(Dispatchers.Main, start) {
            // Video loads, the last AdType branch, follow the same pattern.
            com.gartebex.sdk.mediation.loadVideoAd(adapterPriority, requestPriority, adRequestConfiguration, adapter, this@GarteBexMediationManager, mediationAdConfiguration)
        }
    }

    /**
     * The load callback of one adapter request: a success resumes [continuation] with its cache
     * entry and attaches the host's events listener of the request, a failure resumes it with the
     * error. [price] and [floorPrice] become the entry's priorities.
     */
    internal fun createAdLoadCallback(
        price: Double,
        floorPrice: Double,
        requestConfiguration: AdRequestConfiguration,
        type: AdType,
        adConfiguration: MediationAdConfiguration,
        continuation: CancellableContinuation<AdResult<CacheEntry>>,
    ): MediationAdLoadCallback<Ad, MediationCallback> =
        object : MediationAdLoadCallback<Ad, MediationCallback> {
            override fun onSuccess(ad: Ad): AdListenerReceiver? {
                // Ignores a callback once the continuation has finished, whether resumed or
                // cancelled, because resuming it twice would throw.
                if (continuation.isCompleted) return null
                // The entry is stamped with the current wall-clock time. It carries the adapter
                // configuration's ad unit id, which is comma-joined when there are several, and
                // the request's placement and targeting.
                continuation.resume(
                    AdSuccess(
                        CacheEntry(
                            price,
                            floorPrice,
                            ad,
                            System.currentTimeMillis(),
                            adConfiguration.adUnitId,
                            requestConfiguration.placement,
                            adConfiguration.isHeadersBinding,
                            requestConfiguration.customTargetingValues
                        )
                    )
                )
                // The response log carries the request id, ad type, placement, ad unit and SDK of
                // this adapter request.
                AdLogger.logEvent(
                    adConfiguration.reqId,
                    EventType.AD_RESPONSE,
                    type,
                    adConfiguration.placement.id,
                    adConfiguration.adUnitId,
                    adConfiguration.sdk_name
                )
                // A receiver is returned only when placementCache holds a wrapper for this request
                // configuration with a non-null events listener; otherwise the adapter gets null.
                return placementCache[requestConfiguration]
                    ?.let { it.adEventsListener }
                    ?.let {
                        AdListenerReceiver(
                            it,
                            {
                                // The first callback only logs a click under the same ids.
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
                                // On impression, a banner, or the banner inside a unified ad,
                                // starts its auto refresh.
                                when (ad) {
                                    is MediationBannerAd -> startBannerAutoRefresh(ad)
                                    is MediationUnifiedAd -> ad.bannerAd?.let { startBannerAutoRefresh(it) }
                                    else -> {}
                                }
                                // A backfill for the same request follows, subject to the checks
                                // in cacheAdAfterAdImpression.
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
                            { revenue, _, _, _, _ ->
                                //CATCH IMPRESSION LEVEL REVENUE.
                                Log.d("GarteBexMediationManager", "revenue $revenue")
                            }
                        )
                    }
            }

            override fun onFailure(error: AdError?) {
                // Same guard as onSuccess, so late or repeated failures are ignored.
                if (continuation.isCompleted) return
                // A null error resumes the load as no fill. The response is still logged.
                continuation.resume(AdFailure(error ?: AdError(3, "No fill")))
                // With a null error the logged errorLog is the string "null", while the load
                // itself resumes with error 3.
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

    // ─────────────────────────────────────────────────────────────────────────
    // ADAPTER CONFIGURATION
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Builds the configuration passed to an adapter: context, ad unit ids, sizes,
     * targeting, Amazon price config and display options.
     */
    private fun buildMediationAdConfiguration(
        auctionId: String,
        placement: Placement,
        sdkAdapter: SdkAdapter,
        adRequestConfiguration: AdRequestConfiguration,
        headerBiddingData: LinkedHashMap<String, Any?>,
        isHeaderBidding: Boolean,
    ): MediationAdConfiguration {
        val sdk = sdkAdapter.getSDK()
        val context = adRequestConfiguration.context
        // Several ad unit ids are joined with commas, so ["a", "b"] gives "a,b". A null or empty
        // list falls back to the single adUnitId.
        val adUnitId = sdkAdapter.adUnitIds?.takeIf { it.isNotEmpty() }?.joinToString(",") ?: sdkAdapter.adUnitId
        val adUnitIds = sdkAdapter.adUnitIds
        val nativeCustomFormatId = sdkAdapter.nativeCustomFormatId
        // Sizes map one to one into MediationAdSize, and null sizes stay null.
        val adSizes = sdkAdapter.sizes?.map { size -> MediationAdSize(size.width, size.height, size.id) }
        // Falls back to the stored id, generating and storing one when none exists.
        val publisherProvidedId = adRequestConfiguration.publisherProvidedId?.takeIf { it.isNotBlank() }
            ?: preferenceStore.getString()
            ?: ULID.generate().also { preferenceStore.putString(it) }
        val customTargetingValues = adRequestConfiguration.customTargetingValues
        val adaptiveAdWidth = adRequestConfiguration.adaptiveAdWidth
        val adaptiveAdHeight = adRequestConfiguration.adaptiveAdHeight
        val adaptiveType = adRequestConfiguration.adaptiveType
        // ttl is in minutes, so a ttl of 30 becomes 1,800,000 ms.
        val ttlMillis = TimeUnit.MINUTES.toMillis(sdkAdapter.ttl)
        val mmPartner = sdkAdapter.mmpartner
        // Only Amazon and Amazon direct adapters get the price config. For them it is null when no
        // price config has been loaded.
        val amazonPriceConfig = if (sdkAdapter.getSDK() != SDK.AMAZON_DIRECT && sdkAdapter.getSDK() != SDK.AMAZON) {
            null
        } else {
            priceConfig?.config
        }
        val ecpm = sdkAdapter.eCPM
        val adSlot = sdkAdapter.adSlot
        val minAdDuration = sdkAdapter.minAdDuration
        val maxAdDuration = sdkAdapter.maxAdDuration
        val extras = sdkAdapter.extras
        val bannerRefreshInterval = sdkAdapter.bannerRefreshInterval
        val customClickEnabled = sdkAdapter.customClickEnabled
        val collapsiblePlacement = adRequestConfiguration.collapsiblePlacement
        val enableGamS2S = sdkAdapter.enableGamS2S
        val aspectRatio = sdkAdapter.aspectRatio
        // The header bidding map drops null values and turns the rest into strings, so {"a" to 1,
        // "b" to null} becomes {"a" to "1"}.
        return MediationAdConfiguration(
            auctionId,
            placement,
            sdk,
            context,
            adUnitId,
            adUnitIds,
            headerBiddingData.filterValues { it != null }.mapValues { it.value.toString() },
            adSlot,
            nativeCustomFormatId,
            minAdDuration,
            maxAdDuration,
            extras,
            adSizes,
            publisherProvidedId,
            customTargetingValues,
            amazonPriceConfig,
            adaptiveAdWidth,
            adaptiveType,
            adaptiveAdHeight,
            ttlMillis,
            mmPartner,
            isHeaderBidding,
            ecpm,
            bannerRefreshInterval = bannerRefreshInterval,
            customClickEnabled = customClickEnabled,
            collapsiblePlacement = collapsiblePlacement,
            enableGamS2S = enableGamS2S,
            aspectRatio = aspectRatio,
        )
    }
}
