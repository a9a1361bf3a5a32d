package com.gartebex.sdk.mediation

import android.content.Context
import com.gartebex.sdk.mediation.analytics.AdIdentifierHelper
import com.gartebex.sdk.mediation.analytics.AnalyticsEngine
import com.gartebex.sdk.mediation.analytics.AnalyticsHelper
import com.gartebex.sdk.mediation.analytics.AnalyticsRestManagerImpl
import com.gartebex.sdk.mediation.experiments.PreloadAdInitExperimentImpl
import kotlinx.coroutines.launch

/**
 * The SDK's public entry: [initialize] once, then [loadAd] or [cacheAd] for a placement.
 */
object GarteBex {
    /**
     * The remote configuration as the SDK loaded it; null until the SDK is initialised.
     */
    var adConfigurationProvider: AdConfigurationProvider? = null
        internal set

    private var manager: GarteBexMediationManager? = null

    /**
     * Loads the remote configuration, then creates and initialises an adapter for each enabled ad
     * partner; [listener] gets their statuses. Loads asked for meanwhile wait for this.
     */
    fun initialize(context: Context, listener: InitializationListener?, testMode: Boolean = false) {
        val appContext = context.applicationContext
        val remoteConfiguration = S3RemoteConfiguration()
        val provider = AdConfigurationProviderImpl(remoteConfiguration)
        val analyticsHelper = AnalyticsHelper(appContext, AdIdentifierHelper(appContext))
        val analyticsEngine = AnalyticsEngine(appContext, AnalyticsRestManagerImpl(), provider)
        AdLogger.analyticsEngine = analyticsEngine
        AdLogger.analyticsHelper = analyticsHelper
        UrlOpener.initialize(appContext)
        adConfigurationProvider = provider
        val manager = GarteBexMediationManager(
            remoteConfiguration, provider, analyticsHelper, analyticsEngine,
            PreloadAdInitExperimentImpl(appContext), PreferenceStoreImpl(appContext),
        )
        this.manager = manager
        manager.initializationJob = manager.launch {
            runSdkInitialization(manager, appContext, "GarteBex", testMode, listener)
        }
    }

    /**
     * Loads an ad for [configuration]'s placement; [listener] gets it through the callback of its
     * format, and the events listeners get the ad's events.
     */
    fun loadAd(
        configuration: AdRequestConfiguration,
        listener: MediationAdListener,
        adEventsListener: AdEventsListener? = null,
        interstitialAdEventsListener: InterstitialAdEventsListener? = null,
        rewardedAdEventsListener: RewardedAdEventsListener? = null,
        appOpenAdEventsListener: AppOpenAdEventsListener? = null,
        videoAdEventsListener: VideoAdEventsListener? = null,
    ) {
        val manager = manager ?: return listener.onFailure(AdError(1, "Config not found"))
        manager.placementCache[configuration] = AdListenersWrapper(
            adEventsListener, interstitialAdEventsListener, rewardedAdEventsListener, appOpenAdEventsListener, videoAdEventsListener,
        )
        manager.launch { manager.loadAdForRequest(configuration, listener) }
    }

    /**
     * Loads an ad for [configuration]'s placement into the cache, for a later [loadAd].
     */
    fun cacheAd(configuration: AdRequestConfiguration, listener: AdsCacheEventListener? = null) {
        val manager = manager ?: return run { listener?.onAdCacheFailed(AdError(1, "Config not found")) }
        manager.launch {
            manager.awaitInitialization()
            manager.cacheAd(configuration, listener)
        }
    }
}
