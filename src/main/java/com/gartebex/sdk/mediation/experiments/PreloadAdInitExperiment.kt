package com.gartebex.sdk.mediation.experiments

import com.gartebex.sdk.mediation.AdCacheMap
import com.gartebex.sdk.mediation.AdRequestConfiguration
import com.gartebex.sdk.mediation.Experiment
import com.gartebex.sdk.mediation.database.PlacementViewEntity

internal interface PreloadAdInitExperiment {

    /**
     * The most viewed ad units of each placement, keyed by placement id; null while the experiment
     * is off or cooling down.
     */
    suspend fun getTopAdUnitIdsGroupedByPlacement(experiment: Experiment): Map<String, List<PlacementViewEntity>>?

    suspend fun deletePlacement(placementId: String)

    suspend fun incrementViewCount(map: AdCacheMap, experiment: Experiment, config: AdRequestConfiguration)
}
