package com.gartebex.sdk.mediation.experiments

import com.gartebex.sdk.mediation.AdCacheMap
import com.gartebex.sdk.mediation.AdRequestConfiguration
import com.gartebex.sdk.mediation.Experiment

internal interface PreloadAdInitExperiment {

    /**
     * Every method returns Any?, so callers must cast, and implementations must accept null
     * arguments.
     */
    suspend fun initExperiment(experiment: Experiment?): Any?

    suspend fun loadAdByKey(key: String): Any?

    suspend fun preloadAd(adCacheMap: AdCacheMap?, experiment: Experiment?, configuration: AdRequestConfiguration?): Any?
}
