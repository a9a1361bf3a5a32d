/*
 * Loads ads for one placement as a run of attempts: the primary placement first, then the
 * fallback, with a random wait from the mediation manager before each retry. Every attempt passes
 * the same configuration and response listener to loadAdsForPlacement. The loop ends on success,
 * or on any result where not all adapters failed.
 */
package com.gartebex.sdk.mediation

import android.util.Log
import com.gartebex.sdk.mediation.analytics.ULID
import kotlinx.coroutines.delay
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * The caller reads requestId and finalAttemptFailed after invoke, which rewrites both.
 */
internal class LoadAdsForPlacementWithRetryCompleted(
    private val maxRetries: Int,
    private val primaryPlacement: Placement,
    private val fallbackPlacement: Placement?,
    private val mediationManager: GarteBexMediationManager,
    private val requestConfiguration: AdRequestConfiguration,
    var requestId: String,
    private val responseTrackingListener: ResponseTrackingListener,
    var finalAttemptFailed: Boolean,
) {

    /**
     * Every exit returns true, even with maxRetries 0; what happened shows in finalAttemptFailed.
     */
    suspend operator fun invoke(): Boolean {

        for (attempt in 0 until maxRetries) {

            // With no fallback, a second attempt ends the loop at once.
            val placement =
                when (attempt) {
                    0 -> primaryPlacement
                    else -> fallbackPlacement ?: return true
                }

            // With maxRetries 3 the attempts are 0, 1 and 2, and only attempt 2 is final. Without a
            // fallback, attempt 0 is the only one and so final.
            val isFinalAttempt = attempt == maxRetries - 1 || fallbackPlacement == null

            if (attempt > 0) {
                val delayMs =
                    mediationManager.randomRetryDelay(attempt)
                Log.d(
                    "GartebexRetry",
                    "loadAd retryDelay=${delayMs}ms placement=${requestConfiguration.placement} retry=$attempt",
                )
                delay(delayMs.toDuration(DurationUnit.MILLISECONDS))

                // A new ULID per retry keeps each attempt's events apart from the previous one's.
                requestId = ULID.generate()
            }

            AdLogger.logEvent(
                reqId = requestId,
                eventType = EventType.AD_REQUEST,
                placementId = requestConfiguration.placement,
            )

            Log.d(
                "GartebexRetry",
                "loadAd attempt=${attempt + 1}/$maxRetries placement=${requestConfiguration.placement} finalAttempt=$isFinalAttempt",
            )

            val status =
                mediationManager.loadAdsForPlacement(
                    requestConfiguration,
                    responseTrackingListener,
                    placement,
                    requestId,
                    isFinalAttempt,
                )

            Log.d(
                "GartebexRetry",
                "loadAd result placement=${requestConfiguration.placement} success=${status.success} allAdaptersFailed=${status.allAdaptersFailed}",
            )

            if (status.success) return true
            if (isFinalAttempt) finalAttemptFailed = true

            // Only a failure of all adapters is retried. With maxRetries 3, if every adapter fails
            // on the primary, fallback attempt 1 runs, and if every adapter fails there too, final
            // attempt 2 runs.
            if (!status.allAdaptersFailed) return true
        }

        return true
    }
}
