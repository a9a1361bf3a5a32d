/*
 * Serves an ad request from the ads cache when an entry matches the placement, the yield-group bid
 * price range and the custom targeting values. On a hit, dispatch wraps the cached ad's events in
 * a receiver chosen by the ad's type. That receiver's click, impression and revenue callbacks call
 * the private helpers in the companion object. dispatch then hands the ad to the matching load
 * callback on the request listener. On a miss it either reports No Fill (when a price range was
 * requested) or logs the miss, resets the preload counter and starts loadAdForRequest on the
 * manager. The helpers hold no state; each gets everything it uses as arguments, and every
 * impression helper updates the manager's view count before writing its impression event.
 */
package com.gartebex.sdk.mediation

import android.util.Log
import com.amazon.aps.ads.util.TAG
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Forwards the matching cached ad entry to the publisher listener for the current request.
 */
internal class DispatchAdLoadedEventFromAdsCache(
    private val configuration: AdRequestConfiguration,
    private val manager: GarteBexMediationManager,
    private val listener: MediationAdListener,
    private val placement: Placement,
    private val sessionId: String,
    private val reportFailure: Boolean,
    private val isClickable: Boolean,
) {
    /**
     * Returns true once a cached ad has been handed to the listener, and false on a miss, even
     * when a fresh load has just been started. An ad whose type matches no branch makes error()
     * throw IllegalStateException, so no listener callback runs for it. The scope argument is used
     * only by the native-reward branch, which uses it as the tag for its revenue log. The fresh
     * load on a miss runs on the manager, not on this scope.
     */
    fun dispatch(scope: CoroutineScope): Boolean {
        // The callbacks built below capture these local copies and the locals derived from the
        // cache entry, not the class properties. A callback that fires long after dispatch returns
        // therefore works with the values read here.
        val config = configuration
        val session = sessionId
        val clickable = isClickable
        val mgr = manager
        // Retrieve the cached entry for this request
        val cacheEntry = AdsCache.getAd(
            placement,
            config.yieldGroupBidPriceRange,
            config.customTargetingValues
        )
        // A cache entry whose ad is null counts as a miss, exactly as if getAd had returned no
        // entry. After this check, the compiler smart-casts ad to non-null for the when below.
        val ad = cacheEntry?.ad
        if (cacheEntry == null || ad == null) {
            // A requested price range turns a miss into a plain failure: nothing is logged, the
            // preload counter is not reset and no load is launched. For example, with a range set
            // and reportFailure false, dispatch just returns false and the listener hears nothing.
            if (config.yieldGroupBidPriceRange != null) {
                if (reportFailure) {
                    // The error code 3 and the message text are passed through unchanged. This is
                    // the only place dispatch calls onFailure.
                    listener.onFailure(AdError(3, "No Fill"))
                }
                return false
            }

            // This map becomes the extra parameters of the AD_CACHED event below; the errorLog
            // value is sent as the fixed string shown.
            val params = mutableMapOf<String, String>()
            params["errorLog"] = "5"

            // No ad exists on this path, so adType and sdk are null. The placement id comes from
            // the configuration, while the ad unit id is the Placement object's id, so two
            // different ids reach the log.
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_CACHED,
                adType = null,
                placementId = configuration.placement,
                adUnitId = placement.id,
                sdk = null,
                extraParams = params
            )

            // Reset the call count for preloading
            manager.preferenceStore.putLong("preloadCallCount", 0)

            // manager.launch means the manager itself is the coroutine scope here. The load
            // therefore outlives this call and is not tied to the scope argument. The same request
            // listener is handed to loadAdForRequest, so any later result for this request arrives
            // through that listener, not through dispatch's return value.
            manager.launch {
                mgr.loadAdForRequest(config, listener)
            }

            // The caller sees false right away, while the load launched above may still be
            // running.
            return false
        }

        // This key identifies the unit that actually filled: its ad unit id comes from the cache
        // entry, not from the placement, and the SDK is stored by its name string. Every
        // impression callback built below passes this same object to incrementAdUnitViewCount.
        val mediationAdUnit = AdCacheMap(
            adUnitId = cacheEntry.adUnitId,
            placementId = placement.id,
            sdk = ad.sdk.name
        )

        // ad is smart-cast in each branch, so the loaded callbacks get the concrete type. Only the
        // first matching is-branch runs. If one of these ad types extends another, reordering the
        // branches changes which receiver, helper and loaded callback are used.
        when (ad) {
            is MediationVideoAd -> {
                // The placement cache is keyed by the request configuration. If it has no entry
                // for config, or the entry has no video events listener, the result is null.
                val eventsListener =
                    mgr.placementCache[config]?.videoEventsListener
                // With no events listener, no receiver is built and the ad's mediationCallback is
                // left as it was. The load callback below still runs either way.
                eventsListener?.let {
                    ad.mediationCallback = (
                        VideoAdListenerReceiver(
                            listener = it,
                            adClickedCallback = { logVideoAdClick(config, cacheEntry, ad, session) },
                            adImpressionCallback = {
                                logVideoAdImpression(
                                    mgr,
                                    mediationAdUnit,
                                    config,
                                    cacheEntry,
                                    ad,
                                    session,
                                    clickable
                                )
                            },
                            adRevenuePaidCallback = { revenue, adUnitId, network, currency, precisionType ->
                                logVideoAdRevenue(revenue, adUnitId, network, currency, precisionType)
                            },
                        )
                    )
                }
                // The receiver is installed before the publisher gets the ad, so any event the ad
                // reports through mediationCallback after this point already goes through the
                // logging helpers.
                listener.onVideoAdLoaded(ad)
            }

            is MediationBannerVideoAd -> {
                // Banner video ads share the general adEventsListener and AdListenerReceiver with
                // banner, carousel and native formats. Only video, interstitial, rewarded and
                // app-open ads use dedicated listeners.
                val eventsListener =
                    mgr.placementCache[config]?.adEventsListener
                eventsListener?.let {
                    ad.mediationCallback = (
                        AdListenerReceiver(
                            listener = it,
                            onAdClicked = { logBannerVideoAdClick(config, cacheEntry, ad, session) },
                            onAdImpression = {
                                logBannerVideoAdImpression(
                                    mgr,
                                    mediationAdUnit,
                                    config,
                                    cacheEntry,
                                    ad,
                                    session,
                                    clickable
                                )
                            },
                            onAdRevenuePaid = { revenue, adUnitId, network, currency, precisionType ->
                                logBannerVideoAdRevenue(revenue, adUnitId, network, currency, precisionType)
                            },
                        )
                    )
                }
                // Same ordering as the other branches: the callback is wired first, then the
                // publisher is told the ad is loaded.
                listener.onBannerVideoAdLoaded(ad)
            }

            is MediationInterstitialAd -> {
                // Interstitials take their own listener from the placement cache and wrap it in
                // InterstitialAdListenerReceiver rather than the general receiver.
                val eventsListener =
                    mgr.placementCache[config]?.interstitialEventsListener
                eventsListener?.let {
                    ad.mediationCallback = (
                        InterstitialAdListenerReceiver(
                            listener = it,
                            onAdClicked = {
                                logInterstitialAdClick(config, cacheEntry, ad, session)
                            },
                            onAdImpression = {
                                logInterstitialAdImpression(
                                    mgr,
                                    mediationAdUnit,
                                    config,
                                    cacheEntry,
                                    ad,
                                    session,
                                    clickable
                                )
                            },
                            onAdRevenuePaid = { revenue, adUnitId, network, currency, precisionType ->
                                logInterstitialAdRevenue(revenue, adUnitId, network, currency, precisionType)
                            },
                        )
                    )
                }
                // Delivered through onInterstitialAdLoaded with the smart-cast
                // MediationInterstitialAd.
                listener.onInterstitialAdLoaded(ad)
            }

            is MediationBannerAd -> {
                // The banner impression helper takes ad as its second argument, ahead of the ad
                // unit key, unlike its siblings. Keep the argument order when editing this call.
                val eventsListener =
                    mgr.placementCache[config]?.adEventsListener
                eventsListener?.let {
                    ad.mediationCallback = (
                        AdListenerReceiver(
                            listener = it,
                            onAdClicked = { logBannerAdClick(config, cacheEntry, ad, session) },
                            onAdImpression = {
                                logBannerAdImpression(
                                    mgr,
                                    ad,
                                    mediationAdUnit,
                                    config,
                                    cacheEntry,
                                    session,
                                    clickable
                                )
                            },
                            onAdRevenuePaid = { revenue, adUnitId, network, currency, precisionType ->
                                logBannerAdRevenue(revenue, adUnitId, network, currency, precisionType)
                            },
                        )
                    )
                }
                // Plain banners are delivered through onBannerAdLoaded; the unified branch below
                // uses the same callback for its inner banner.
                listener.onBannerAdLoaded(ad)
            }

            is MediationCarouselBannerAd -> {
                // Carousel banners use the general adEventsListener, with their own click,
                // impression and revenue helpers.
                val eventsListener =
                    mgr.placementCache[config]?.adEventsListener
                eventsListener?.let {
                    ad.mediationCallback = (
                        AdListenerReceiver(
                            listener = it,
                            onAdClicked = {
                                logCarouselBannerAdClick(config, cacheEntry, ad, session)
                            },
                            onAdImpression = {
                                logCarouselBannerAdImpression(
                                    mgr,
                                    mediationAdUnit,
                                    config,
                                    cacheEntry,
                                    ad,
                                    session,
                                    clickable
                                )
                            },
                            onAdRevenuePaid = { revenue, adUnitId, network, currency, precisionType ->
                                logCarouselBannerAdRevenue(revenue, adUnitId, network, currency, precisionType)
                            },
                        )
                    )
                }
                // Delivered through onCarouselBannerAdLoaded once its callback, if any, is in
                // place.
                listener.onCarouselBannerAdLoaded(ad)
            }

            is MediationNativeAd -> {
                // Native ads log headline and body text on clicks and impressions; see
                // logNativeAdClick.
                val eventsListener =
                    mgr.placementCache[config]?.adEventsListener
                eventsListener?.let {
                    ad.mediationCallback = (
                        AdListenerReceiver(
                            listener = it,
                            onAdClicked = { logNativeAdClick(config, cacheEntry, ad, session) },
                            onAdImpression = {
                                logNativeAdImpression(
                                    mgr,
                                    mediationAdUnit,
                                    config,
                                    cacheEntry,
                                    ad,
                                    session,
                                    clickable
                                )
                            },
                            onAdRevenuePaid = { revenue, adUnitId, network, currency, precisionType ->
                                logNativeAdRevenue(revenue, adUnitId, network, currency, precisionType)
                            },
                        )
                    )
                }
                // Delivered through onNativeAdLoaded, the same callback the unified branch uses
                // for its inner native ad.
                listener.onNativeAdLoaded(ad)
            }

            is MediationNativeRewardAd -> {
                // This is the only branch whose revenue callback uses dispatch's scope argument.
                // The lambda captures it, so the tag is read when revenue is reported, not when
                // the ad is dispatched.
                val eventsListener =
                    mgr.placementCache[config]?.adEventsListener
                eventsListener?.let {
                    ad.mediationCallback = (
                        AdListenerReceiver(
                            listener = it,
                            onAdClicked = {
                                logNativeRewardAdClick(config, cacheEntry, ad, session)
                            },
                            onAdImpression = {
                                logNativeRewardAdImpression(
                                    mgr,
                                    mediationAdUnit,
                                    config,
                                    cacheEntry,
                                    ad,
                                    session,
                                    clickable
                                )
                            },
                            onAdRevenuePaid = { revenue, adUnitId, network, currency, precisionType ->
                                logAdRevenueForScope(
                                    scope,
                                    revenue,
                                    adUnitId,
                                    network,
                                    currency,
                                    precisionType
                                )
                            },
                        )
                    )
                }
                // Delivered through onNativeRewardAdLoaded with the smart-cast ad.
                listener.onNativeRewardAdLoaded(ad)
            }

            is MediationCarouselNativeAd -> {
                // Carousel native ads log no headline or body, unlike plain native ads.
                val eventsListener =
                    mgr.placementCache[config]?.adEventsListener
                eventsListener?.let {
                    ad.mediationCallback = (
                        AdListenerReceiver(
                            listener = it,
                            onAdClicked = {
                                logCarouselNativeAdClick(config, cacheEntry, ad, session)
                            },
                            onAdImpression = {
                                logCarouselNativeAdImpression(
                                    mgr,
                                    mediationAdUnit,
                                    config,
                                    cacheEntry,
                                    ad,
                                    session,
                                    clickable
                                )
                            },
                            onAdRevenuePaid = { revenue, adUnitId, network, currency, precisionType ->
                                logCarouselNativeAdRevenue(revenue, adUnitId, network, currency, precisionType)
                            },
                        )
                    )
                }
                // Delivered through onCarouselNativeAdLoaded.
                listener.onCarouselNativeAdLoaded(ad)
            }

            is MediationRewardedAd -> {
                // Rewarded ads use their own listener and receiver. The receiver also takes an
                // onAdClosed callback, which is an empty lambda here, so a close adds no logging.
                val eventsListener =
                    mgr.placementCache[config]?.rewardedEventsListener
                eventsListener?.let {
                    ad.mediationCallback = (
                        RewardedAdListenerReceiver(
                            listener = it,
                            onAdClicked = { logRewardedAdClick(config, cacheEntry, ad, session) },
                            onAdImpression = {
                                logRewardedAdImpression(
                                    mgr,
                                    mediationAdUnit,
                                    config,
                                    cacheEntry,
                                    ad,
                                    session,
                                    clickable
                                )
                            },
                            onAdClosed = {},
                            onAdRevenuePaid = { revenue, adUnitId, network, currency, precisionType ->
                                logRewardedAdRevenue(revenue, adUnitId, network, currency, precisionType)
                            },
                        )
                    )
                }
                // Delivered through onRewardedAdLoaded.
                listener.onRewardedAdLoaded(ad)
            }

            // A unified ad wraps a banner, native or custom-format ad; the first one present
            // is dispatched.
            is MediationUnifiedAd -> {
                // bannerAd is a local val, so the null check smart-casts it and the impression
                // helper gets a non-null MediationBannerAd. The receiver is set on the unified
                // wrapper ad, while the publisher receives the inner banner.
                val bannerAd = ad.bannerAd
                if (bannerAd != null) {
                    val eventsListener = mgr.placementCache[config]?.adEventsListener
                    eventsListener?.let {
                        ad.mediationCallback = (
                            AdListenerReceiver(
                                listener = it,
                                onAdClicked = {
                                    logDirectBannerAdClick(
                                        config,
                                        cacheEntry,
                                        session
                                    )
                                },
                                onAdImpression = {
                                    logDirectBannerAdImpression(
                                        mgr,
                                        bannerAd,
                                        mediationAdUnit,
                                        config,
                                        cacheEntry,
                                        session,
                                        clickable
                                    )
                                },
                                onAdRevenuePaid = { revenue, adUnitId, network, currency, precisionType ->
                                    logDirectBannerAdRevenue(revenue, adUnitId, network, currency, precisionType)
                                },
                            )
                        )
                    }
                    // The publisher gets the inner banner, not the wrapper, through the same
                    // onBannerAdLoaded used for plain banners.
                    listener.onBannerAdLoaded(bannerAd)
                } else {
                    // Checked only when the unified ad has no banner. A unified ad carrying both a
                    // banner and a native ad is dispatched as a banner.
                    val nativeAd = ad.nativeAd
                    if (nativeAd != null) {
                        val eventsListener = mgr.placementCache[config]?.adEventsListener
                        eventsListener?.let {
                            ad.mediationCallback = (
                                AdListenerReceiver(
                                    listener = it,
                                    onAdClicked = {
                                        logUnifiedNativeAdClick(
                                            config,
                                            cacheEntry,
                                            session,
                                            ad
                                        )
                                    },
                                    onAdImpression = {
                                        logUnifiedNativeAdImpression(
                                            mgr,
                                            mediationAdUnit,
                                            config,
                                            cacheEntry,
                                            session,
                                            ad,
                                            clickable
                                        )
                                    },
                                    onAdRevenuePaid = { revenue, adUnitId, network, currency, precisionType ->
                                        logUnifiedNativeAdRevenue(revenue, adUnitId, network, currency, precisionType)
                                    },
                                )
                            )
                        }
                        // The inner native ad is passed to onNativeAdLoaded. The click and
                        // impression helpers receive the wrapper and read the text through its
                        // nativeAd property.
                        listener.onNativeAdLoaded(nativeAd)
                    } else {
                        // Reached only when both bannerAd and nativeAd are null.
                        val nativeCustomFormatAd = ad.nativeCustomFormatAd
                        if (nativeCustomFormatAd != null) {
                            val eventsListener = mgr.placementCache[config]?.adEventsListener
                            eventsListener?.let {
                                ad.mediationCallback = (
                                    AdListenerReceiver(
                                        listener = it,
                                        onAdClicked = {
                                            logUnifiedCustomNativeAdClick(
                                                config,
                                                cacheEntry,
                                                session,
                                                ad
                                            )
                                        },
                                        onAdImpression = {
                                            logUnifiedCustomNativeAdImpression(
                                                mgr,
                                                mediationAdUnit,
                                                config,
                                                cacheEntry,
                                                session,
                                                ad,
                                                clickable
                                            )
                                        },
                                        onAdRevenuePaid = { revenue, adUnitId, network, currency, precisionType ->
                                            logUnifiedCustomNativeAdRevenue(
                                                revenue,
                                                adUnitId,
                                                network,
                                                currency,
                                                precisionType
                                            )
                                        },
                                    )
                                )
                            }
                            // The inner custom-format ad goes to onNativeCustomFormatAdLoaded, the
                            // same callback used by the standalone custom-format branch below.
                            listener.onNativeCustomFormatAdLoaded(nativeCustomFormatAd)
                        }
                    }
                }
            }

            is MediationNativeCustomFormatAd -> {
                // Standalone custom-format ads read their headline and body through getText rather
                // than typed properties.
                val eventsListener =
                    mgr.placementCache[config]?.adEventsListener
                eventsListener?.let {
                    ad.mediationCallback = (
                        AdListenerReceiver(
                            listener = it,
                            onAdClicked = {
                                logNativeCustomFormatAdClick(config, cacheEntry, ad, session)
                            },
                            onAdImpression = {
                                logNativeCustomFormatAdImpression(
                                    mgr,
                                    mediationAdUnit,
                                    config,
                                    cacheEntry,
                                    ad,
                                    session,
                                    clickable
                                )
                            },
                            onAdRevenuePaid = { revenue, adUnitId, network, currency, precisionType ->
                                logNativeCustomFormatAdRevenue(revenue, adUnitId, network, currency, precisionType)
                            },
                        )
                    )
                }
                // Delivered through onNativeCustomFormatAdLoaded.
                listener.onNativeCustomFormatAdLoaded(ad)
            }

            is MediationAppOpenAd -> {
                // App-open ads use their own listener from the placement cache and
                // AppOpenAdListenerReceiver.
                val eventsListener =
                    mgr.placementCache[config]?.appOpenEventsListener
                eventsListener?.let {
                    ad.mediationCallback = (
                        AppOpenAdListenerReceiver(
                            listener = it,
                            onAdClicked = { logAppOpenAdClick(config, cacheEntry, ad, session) },
                            onAdImpression = {
                                logAppOpenAdImpression(
                                    mgr,
                                    mediationAdUnit,
                                    config,
                                    cacheEntry,
                                    ad,
                                    session,
                                    clickable
                                )
                            },
                            onAdRevenuePaid = { revenue, adUnitId, network, currency, precisionType ->
                                logAppOpenAdRevenue(revenue, adUnitId, network, currency, precisionType)
                            },
                        )
                    )
                }
                // Delivered through onAppOpenAdLoaded.
                listener.onAppOpenAdLoaded(ad)
            }

            else -> {
                // error() throws IllegalStateException out of dispatch. The exception reaches the
                // caller, with no listener callback and no boolean result.
                error("No ad instance found")
            }
        }
        // Reached after any handled branch, whether or not an events listener was found.
        return true
    }

    /**
     * Stateless helpers run from the receivers' callbacks. Each takes the configuration, cache
     * entry and session id it logs, and impression helpers also take the manager and the ad unit
     * key built in dispatch.
     */
    private companion object {
        /**
         * Logs an AD_CLICKED event without extra parameters. The cast succeeds because dispatch
         * passes the ad it smart-cast in the video branch; passing any other type would throw
         * ClassCastException.
         */
        private fun logVideoAdClick(
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
        ) {
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_CLICKED,
                adType = (ad as MediationVideoAd).adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
            )
        }

        /**
         * The order is: count the view, call cacheAdAfterAdImpression with the entry's SDK, then
         * log. A failure in either manager call prevents the impression event from being written.
         */
        private fun logVideoAdImpression(
            manager: GarteBexMediationManager,
            mediationAdUnit: AdCacheMap,
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
            isClickable: Boolean,
        ) {
            manager.incrementAdUnitViewCount(mediationAdUnit, configuration)
            manager.cacheAdAfterAdImpression(configuration, cacheEntry.ad.sdk)
            // The cl parameter records the isClickable flag captured in dispatch: "1" when true
            // and "0" when false. Click events never carry it.
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_IMPRESSION,
                adType = (ad as MediationVideoAd).adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = mutableMapOf("cl" to if (isClickable) "1" else "0"),
            )
        }

        /**
         * Of its arguments, only the revenue amount reaches the debug log, under the tag
         * "GarteBexMediationManager". The other revenue helpers with the same signature behave the
         * same way.
         */
        private fun logVideoAdRevenue(
            revenue: Double,
            adUnitId: String,
            network: String,
            currency: String,
            precisionType: PrecisionType
        ) {
            Log.d("GarteBexMediationManager", "revenue $revenue")
        }

        /**
         * Same shape as logVideoAdClick, with the cast to MediationBannerVideoAd.
         */
        private fun logBannerVideoAdClick(
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
        ) {
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_CLICKED,
                adType = (ad as MediationBannerVideoAd).adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
            )
        }

        /**
         * Unlike every other impression helper in this object, this one does not call
         * cacheAdAfterAdImpression; it only counts the view and logs the event.
         */
        private fun logBannerVideoAdImpression(
            manager: GarteBexMediationManager,
            mediationAdUnit: AdCacheMap,
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
            isClickable: Boolean,
        ) {
            manager.incrementAdUnitViewCount(mediationAdUnit, configuration)
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_IMPRESSION,
                adType = (ad as MediationBannerVideoAd).adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = mutableMapOf("cl" to if (isClickable) "1" else "0"),
            )
        }

        private fun logBannerVideoAdRevenue(
            revenue: Double,
            adUnitId: String,
            network: String,
            currency: String,
            precisionType: PrecisionType
        ) {
            Log.d("GarteBexMediationManager", "revenue $revenue")
        }

        /**
         * Logs AD_CLICKED with the interstitial's adType; the cast holds for the ad passed from
         * the interstitial branch.
         */
        private fun logInterstitialAdClick(
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
        ) {
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_CLICKED,
                adType = (ad as MediationInterstitialAd).adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
            )
        }

        /**
         * Counts the view, calls cacheAdAfterAdImpression, then logs the impression with the cl
         * flag, in that order.
         */
        private fun logInterstitialAdImpression(
            manager: GarteBexMediationManager,
            mediationAdUnit: AdCacheMap,
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
            isClickable: Boolean,
        ) {
            manager.incrementAdUnitViewCount(mediationAdUnit, configuration)
            manager.cacheAdAfterAdImpression(configuration, cacheEntry.ad.sdk)
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_IMPRESSION,
                adType = (ad as MediationInterstitialAd).adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = mutableMapOf("cl" to if (isClickable) "1" else "0"),
            )
        }

        private fun logInterstitialAdRevenue(
            revenue: Double,
            adUnitId: String,
            network: String,
            currency: String,
            precisionType: PrecisionType
        ) {
            Log.d("GarteBexMediationManager", "revenue $revenue")
        }

        /**
         * Click event for a plain banner; no extra parameters are attached.
         */
        private fun logBannerAdClick(
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
        ) {
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_CLICKED,
                adType = (ad as MediationBannerAd).adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
            )
        }

        /**
         * The ad is cast before any manager call, so a wrong type throws before anything is
         * counted. The helper then starts the banner's auto refresh before counting the view and
         * caching. The auto refresh is started on each impression callback this receiver delivers.
         */
        private fun logBannerAdImpression(
            manager: GarteBexMediationManager,
            ad: Ad?,
            mediationAdUnit: AdCacheMap,
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            sessionId: String,
            isClickable: Boolean,
        ) {
            val mediationBannerAd = (ad as MediationBannerAd)
            manager.startBannerAutoRefresh(mediationBannerAd)
            manager.incrementAdUnitViewCount(mediationAdUnit, configuration)
            manager.cacheAdAfterAdImpression(configuration, cacheEntry.ad.sdk)
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_IMPRESSION,
                adType = mediationBannerAd.adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = mutableMapOf("cl" to if (isClickable) "1" else "0"),
            )
        }

        private fun logBannerAdRevenue(
            revenue: Double,
            adUnitId: String,
            network: String,
            currency: String,
            precisionType: PrecisionType
        ) {
            Log.d("GarteBexMediationManager", "revenue $revenue")
        }

        /**
         * Click event for a carousel banner, with adType read from the cast ad.
         */
        private fun logCarouselBannerAdClick(
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
        ) {
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_CLICKED,
                adType = (ad as MediationCarouselBannerAd).adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
            )
        }

        /**
         * Counts the view, calls cacheAdAfterAdImpression, then logs, like the interstitial and
         * video helpers.
         */
        private fun logCarouselBannerAdImpression(
            manager: GarteBexMediationManager,
            mediationAdUnit: AdCacheMap,
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
            isClickable: Boolean,
        ) {
            manager.incrementAdUnitViewCount(mediationAdUnit, configuration)
            manager.cacheAdAfterAdImpression(configuration, cacheEntry.ad.sdk)
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_IMPRESSION,
                adType = (ad as MediationCarouselBannerAd).adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = mutableMapOf("cl" to if (isClickable) "1" else "0"),
            )
        }

        private fun logCarouselBannerAdRevenue(
            revenue: Double,
            adUnitId: String,
            network: String,
            currency: String,
            precisionType: PrecisionType
        ) {
            Log.d("GarteBexMediationManager", "revenue $revenue")
        }

        /**
         * Native clicks carry the ad's headline and body as extra parameters, without the cl flag
         * that impressions add.
         */
        private fun logNativeAdClick(
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
        ) {
            val mediationNativeAd = ad as MediationNativeAd
            val propertiesMap = mutableMapOf<String, String>()
            // A missing headline or body is logged as empty. Each is cut to 100 characters, so a
            // 250-character headline is logged as its first 100.
            propertiesMap["headline"] = mediationNativeAd.headLine.orEmpty().take(100)
            propertiesMap["body"] = mediationNativeAd.body.orEmpty().take(100)
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_CLICKED,
                adType = mediationNativeAd.adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = propertiesMap,
            )
        }

        /**
         * Counts the view and calls cacheAdAfterAdImpression before building the text parameters
         * for the impression event.
         */
        private fun logNativeAdImpression(
            manager: GarteBexMediationManager,
            mediationAdUnit: AdCacheMap,
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
            isClickable: Boolean,
        ) {
            manager.incrementAdUnitViewCount(mediationAdUnit, configuration)
            // The view count and cacheAdAfterAdImpression run before the cast and the
            // headline/body reads; a missing text is logged as empty.
            manager.cacheAdAfterAdImpression(configuration, cacheEntry.ad.sdk)
            val mediationNativeAd = ad as MediationNativeAd
            val propertiesMap = mutableMapOf<String, String>()
            propertiesMap["headline"] = mediationNativeAd.headLine.orEmpty().take(100)
            propertiesMap["body"] = mediationNativeAd.body.orEmpty().take(100)
            // The impression map therefore holds three keys. For example, with isClickable true, a
            // 30-character headline and a null body, it is headline (all 30 characters), an empty
            // body and cl "1".
            propertiesMap["cl"] = if (isClickable) "1" else "0"
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_IMPRESSION,
                adType = mediationNativeAd.adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = propertiesMap,
            )
        }

        private fun logNativeAdRevenue(
            revenue: Double,
            adUnitId: String,
            network: String,
            currency: String,
            precisionType: PrecisionType
        ) {
            Log.d("GarteBexMediationManager", "revenue $revenue")
        }

        /**
         * Same text handling as logNativeAdClick, for native reward ads.
         */
        private fun logNativeRewardAdClick(
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
        ) {
            // The cast throws ClassCastException unless the ad is a MediationNativeRewardAd.
            // A missing headline or body is logged as empty, as in logNativeAdClick.
            val mediationNativeAd = ad as MediationNativeRewardAd
            val propertiesMap = mutableMapOf<String, String>()
            propertiesMap["headline"] = mediationNativeAd.headLine.orEmpty().take(100)
            propertiesMap["body"] = mediationNativeAd.body.orEmpty().take(100)
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_CLICKED,
                adType = mediationNativeAd.adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = propertiesMap,
            )
        }

        /**
         * Same order as logNativeAdImpression: view count, cacheAdAfterAdImpression, then the text
         * parameters and the cl flag.
         */
        private fun logNativeRewardAdImpression(
            manager: GarteBexMediationManager,
            mediationAdUnit: AdCacheMap,
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
            isClickable: Boolean,
        ) {
            manager.incrementAdUnitViewCount(mediationAdUnit, configuration)
            manager.cacheAdAfterAdImpression(configuration, cacheEntry.ad.sdk)
            // As in logNativeAdImpression, the view count and cache call precede the cast and the
            // text reads; a missing text is logged as empty.
            val mediationNativeAd = ad as MediationNativeRewardAd
            val propertiesMap = mutableMapOf<String, String>()
            propertiesMap["headline"] = mediationNativeAd.headLine.orEmpty().take(100)
            propertiesMap["body"] = mediationNativeAd.body.orEmpty().take(100)
            propertiesMap["cl"] = if (isClickable) "1" else "0"
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_IMPRESSION,
                adType = mediationNativeAd.adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = propertiesMap,
            )
        }

        /**
         * Only the native-reward branch calls this helper. Its log tag comes from the TAG
         * extension imported at the top, read on the scope passed to dispatch, rather than the
         * fixed tag used by the other revenue helpers.
         */
        private fun logAdRevenueForScope(
            scope: CoroutineScope,
            revenue: Double,
            adUnitId: String,
            network: String,
            currency: String,
            precisionType: PrecisionType
        ) {
            Log.d(scope.TAG, "revenue $revenue")
        }

        /**
         * Carousel native clicks log no headline or body, unlike plain native clicks.
         */
        private fun logCarouselNativeAdClick(
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
        ) {
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_CLICKED,
                adType = (ad as MediationCarouselNativeAd).adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
            )
        }

        /**
         * Counts the view, calls cacheAdAfterAdImpression, then logs with only the cl flag as
         * extra parameters.
         */
        private fun logCarouselNativeAdImpression(
            manager: GarteBexMediationManager,
            mediationAdUnit: AdCacheMap,
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
            isClickable: Boolean,
        ) {
            manager.incrementAdUnitViewCount(mediationAdUnit, configuration)
            manager.cacheAdAfterAdImpression(configuration, cacheEntry.ad.sdk)
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_IMPRESSION,
                adType = (ad as MediationCarouselNativeAd).adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = mutableMapOf("cl" to if (isClickable) "1" else "0"),
            )
        }

        private fun logCarouselNativeAdRevenue(
            revenue: Double,
            adUnitId: String,
            network: String,
            currency: String,
            precisionType: PrecisionType
        ) {
            Log.d("GarteBexMediationManager", "revenue $revenue")
        }

        /**
         * Click event for a rewarded ad, with adType taken from the cast ad.
         */
        private fun logRewardedAdClick(
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
        ) {
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_CLICKED,
                adType = (ad as MediationRewardedAd).adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
            )
        }

        /**
         * Counts the view, calls cacheAdAfterAdImpression, then logs the impression.
         */
        private fun logRewardedAdImpression(
            manager: GarteBexMediationManager,
            mediationAdUnit: AdCacheMap,
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
            isClickable: Boolean,
        ) {
            manager.incrementAdUnitViewCount(mediationAdUnit, configuration)
            manager.cacheAdAfterAdImpression(configuration, cacheEntry.ad.sdk)
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_IMPRESSION,
                adType = (ad as MediationRewardedAd).adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = mutableMapOf("cl" to if (isClickable) "1" else "0"),
            )
        }

        private fun logRewardedAdRevenue(
            revenue: Double,
            adUnitId: String,
            network: String,
            currency: String,
            precisionType: PrecisionType
        ) {
            Log.d("GarteBexMediationManager", "revenue $revenue")
        }

        // Banner carried inside a unified ad.
        private fun logDirectBannerAdClick(
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            sessionId: String,
        ) {
            // This helper takes no ad, so there is no cast. The ad type is the fixed BANNER
            // constant, and the SDK comes from the cache entry's ad, which is the unified wrapper.
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_CLICKED,
                adType = AdType.BANNER,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
            )
        }

        /**
         * Takes the inner banner, already typed, and starts auto refresh on it before counting the
         * view and caching. The impression event then uses the fixed BANNER type and the wrapper's
         * SDK.
         */
        private fun logDirectBannerAdImpression(
            manager: GarteBexMediationManager,
            mediationBannerAd: MediationBannerAd,
            mediationAdUnit: AdCacheMap,
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            sessionId: String,
            isClickable: Boolean,
        ) {
            manager.startBannerAutoRefresh(mediationBannerAd)
            manager.incrementAdUnitViewCount(mediationAdUnit, configuration)
            manager.cacheAdAfterAdImpression(configuration, cacheEntry.ad.sdk)
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_IMPRESSION,
                adType = AdType.BANNER,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = mutableMapOf("cl" to if (isClickable) "1" else "0"),
            )
        }

        private fun logDirectBannerAdRevenue(
            revenue: Double,
            adUnitId: String,
            network: String,
            currency: String,
            precisionType: PrecisionType,
        ) {
            Log.d("GarteBexMediationManager", "revenue $revenue")
        }

        // Native ad carried inside a unified ad; headline and body come from the inner native ad.
        private fun logUnifiedNativeAdClick(
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            sessionId: String,
            ad: Ad?,
        ) {
            // The ad passed in is the unified wrapper, so the cast is to MediationUnifiedAd; the
            // event's type is the fixed NATIVE constant rather than a property of the ad.
            val unifiedAd = ad as MediationUnifiedAd
            val propertiesMap = mutableMapOf<String, String>()
            // A unified ad whose nativeAd, headline or body is null logs the missing text as
            // empty.
            propertiesMap["headline"] = unifiedAd.nativeAd?.headLine.orEmpty().take(100)
            propertiesMap["body"] = unifiedAd.nativeAd?.body.orEmpty().take(100)
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_CLICKED,
                adType = AdType.NATIVE,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = propertiesMap,
            )
        }

        /**
         * A missing inner native ad, headline or body is logged as empty text.
         */
        private fun logUnifiedNativeAdImpression(
            manager: GarteBexMediationManager,
            mediationAdUnit: AdCacheMap,
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            sessionId: String,
            ad: Ad?,
            isClickable: Boolean,
        ) {
            manager.incrementAdUnitViewCount(mediationAdUnit, configuration)
            manager.cacheAdAfterAdImpression(configuration, cacheEntry.ad.sdk)
            // The view count and cache call have already run if the cast below throws.
            val unifiedAd = ad as MediationUnifiedAd
            val propertiesMap = mutableMapOf<String, String>()
            // Both texts come from the wrapper's inner native ad and are cut to 100 characters, as
            // in logNativeAdClick.
            propertiesMap["headline"] = unifiedAd.nativeAd?.headLine.orEmpty().take(100)
            propertiesMap["body"] = unifiedAd.nativeAd?.body.orEmpty().take(100)
            propertiesMap["cl"] = if (isClickable) "1" else "0"
            // The logged type is the fixed NATIVE constant, while the SDK comes from the wrapper
            // held in the cache entry.
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_IMPRESSION,
                adType = AdType.NATIVE,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = propertiesMap,
            )
        }

        private fun logUnifiedNativeAdRevenue(
            revenue: Double,
            adUnitId: String,
            network: String,
            currency: String,
            precisionType: PrecisionType,
        ) {
            Log.d("GarteBexMediationManager", "revenue $revenue")
        }

        // Custom-format native ad carried inside a unified ad.
        private fun logUnifiedCustomNativeAdClick(
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            sessionId: String,
            ad: Ad?,
        ) {
            // The cast is to the unified wrapper; the headline and body are read from its inner
            // custom-format ad by the keys "Headline" and "Body".
            val unifiedAd = ad as MediationUnifiedAd
            val propertiesMap = mutableMapOf<String, String>()
            propertiesMap["headline"] =
                "${unifiedAd.nativeCustomFormatAd?.getText("Headline")}".take(100)
            propertiesMap["body"] = "${unifiedAd.nativeCustomFormatAd?.getText("Body")}".take(100)
            // The logged type is the fixed NATIVE_CUSTOM constant, not a property of the wrapper
            // or of its inner ad.
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_CLICKED,
                adType = AdType.NATIVE_CUSTOM,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = propertiesMap,
            )
        }

        /**
         * Counts the view and calls cacheAdAfterAdImpression before the cast and text reads, then
         * logs the impression with headline, body and cl.
         */
        private fun logUnifiedCustomNativeAdImpression(
            manager: GarteBexMediationManager,
            mediationAdUnit: AdCacheMap,
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            sessionId: String,
            ad: Ad?,
            isClickable: Boolean,
        ) {
            manager.incrementAdUnitViewCount(mediationAdUnit, configuration)
            manager.cacheAdAfterAdImpression(configuration, cacheEntry.ad.sdk)
            val unifiedAd = ad as MediationUnifiedAd
            val propertiesMap = mutableMapOf<String, String>()
            propertiesMap["headline"] =
                "${unifiedAd.nativeCustomFormatAd?.getText("Headline")}".take(100)
            propertiesMap["body"] = "${unifiedAd.nativeCustomFormatAd?.getText("Body")}".take(100)
            propertiesMap["cl"] = if (isClickable) "1" else "0"
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_IMPRESSION,
                adType = AdType.NATIVE_CUSTOM,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = propertiesMap,
            )
        }

        private fun logUnifiedCustomNativeAdRevenue(
            revenue: Double,
            adUnitId: String,
            network: String,
            currency: String,
            precisionType: PrecisionType,
        ) {
            Log.d("GarteBexMediationManager", "revenue $revenue")
        }

        /**
         * Custom-format ads expose text by key through getText. This helper reads "Headline" and
         * "Body" and cuts each to 100 characters before logging the click.
         */
        private fun logNativeCustomFormatAdClick(
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
        ) {
            val mediationNativeCustomFormatAd = ad as MediationNativeCustomFormatAd
            val propertiesMap = mutableMapOf<String, String>()
            propertiesMap["headline"] =
                "${mediationNativeCustomFormatAd.getText("Headline")}".take(100)
            propertiesMap["body"] = "${mediationNativeCustomFormatAd.getText("Body")}".take(100)
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_CLICKED,
                adType = mediationNativeCustomFormatAd.adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = propertiesMap,
            )
        }

        /**
         * Counts the view and calls cacheAdAfterAdImpression first. It then reads the same two
         * text keys as the click helper and adds the cl flag.
         */
        private fun logNativeCustomFormatAdImpression(
            manager: GarteBexMediationManager,
            mediationAdUnit: AdCacheMap,
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
            isClickable: Boolean,
        ) {
            manager.incrementAdUnitViewCount(mediationAdUnit, configuration)
            manager.cacheAdAfterAdImpression(configuration, cacheEntry.ad.sdk)
            val mediationNativeCustomFormatAd = ad as MediationNativeCustomFormatAd
            val propertiesMap = mutableMapOf<String, String>()
            propertiesMap["headline"] =
                "${mediationNativeCustomFormatAd.getText("Headline")}".take(100)
            propertiesMap["body"] = "${mediationNativeCustomFormatAd.getText("Body")}".take(100)
            propertiesMap["cl"] = if (isClickable) "1" else "0"
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_IMPRESSION,
                adType = mediationNativeCustomFormatAd.adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = cacheEntry.ad.sdk,
                extraParams = propertiesMap,
            )
        }

        private fun logNativeCustomFormatAdRevenue(
            revenue: Double,
            adUnitId: String,
            network: String,
            currency: String,
            precisionType: PrecisionType
        ) {
            Log.d("GarteBexMediationManager", "revenue $revenue")
        }

        /**
         * The SDK comes from the cast ad rather than cacheEntry.ad. dispatch passes the ad it read
         * from this same entry, so the two refer to the same ad.
         */
        private fun logAppOpenAdClick(
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
        ) {
            val appOpenAd = ad as MediationAppOpenAd
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_CLICKED,
                adType = appOpenAd.adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = appOpenAd.sdk,
            )
        }

        /**
         * Counts the view and calls cacheAdAfterAdImpression before the cast. As in the click
         * helper, the logged SDK is read from the cast app-open ad.
         */
        private fun logAppOpenAdImpression(
            manager: GarteBexMediationManager,
            mediationAdUnit: AdCacheMap,
            configuration: AdRequestConfiguration,
            cacheEntry: CacheEntry,
            ad: Ad?,
            sessionId: String,
            isClickable: Boolean,
        ) {
            manager.incrementAdUnitViewCount(mediationAdUnit, configuration)
            manager.cacheAdAfterAdImpression(configuration, cacheEntry.ad.sdk)
            val appOpenAd = ad as MediationAppOpenAd
            AdLogger.logEvent(
                reqId = sessionId,
                eventType = EventType.AD_IMPRESSION,
                adType = appOpenAd.adType,
                placementId = configuration.placement,
                adUnitId = cacheEntry.adUnitId,
                sdk = appOpenAd.sdk,
                extraParams = mutableMapOf("cl" to if (isClickable) "1" else "0"),
            )
        }

        private fun logAppOpenAdRevenue(
            revenue: Double,
            adUnitId: String,
            network: String,
            currency: String,
            precisionType: PrecisionType
        ) {
            Log.d("GarteBexMediationManager", "revenue $revenue")
        }

    }
}
