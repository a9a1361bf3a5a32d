/*
 * Decides whether an ad view stays visible enough, for long enough, to count as viewable. It polls
 * measure() every 100 ms on the view's handler. Each run either succeeds, fails through finish(),
 * or schedules the next check. A streak of visible time restarts whenever coverage drops below the
 * minimum. The first terminal outcome is logged and triggers onTerminal, and the finished flag
 * stops any later ones.
 */
package com.gartebex.sdk.mediation.gartebex

import android.graphics.Rect
import android.os.SystemClock
import android.view.View
import kotlin.math.roundToInt

/**
 * Class responsible for tracking the visibility of an Ad view.
 * It checks periodically if the view meets minimum visibility criteria (percent & duration),
 * logs the outcome and calls the terminal callback on success, timeout or detachment.
 */
class AdViewabilityTracker(
    private val view: View,
    private val config: ViewabilityConfig,
    private val onTerminal: (() -> Unit)?
) {
    /**
     * Reused by every measure() call so that polling allocates no new Rect.
     */
    private val rect = Rect()

    // Set by the caller when tracking starts
    var startTime = 0L
    /**
     * Start of the current visible streak. Null means no streak is in progress.
     */
    private var firstVisibleTime: Long? = null
    private var visibleDuration = 0L
    private var visiblePercent = 0
    private var lastReason: String? = null
    /**
     * Becomes true only once, on success or on finish(). After that, all later checks do nothing.
     */
    var finished = false
        private set

    // Runnable that runs the check
    private val checkRunnable = Runnable {
        checkVisibility()
    }

    /**
     * startTime must be set before the first check. If it stays 0, uptime since boot already
     * exceeds the timeout, and the first check that falls short finishes with "timeout".
     */
    fun checkVisibility() {
        if (finished) return
        val now = SystemClock.uptimeMillis()
        val snapshot = measure(view, rect)
        visiblePercent = snapshot.percent
        
        if (!snapshot.visible) {
            firstVisibleTime = null
            lastReason = snapshot.reason
            if (lastReason == "detached_before_threshold") {
                finish("detached_before_threshold")
                return
            }
        } else if (visiblePercent >= config.minVisiblePercent) {
            lastReason = null
            if (firstVisibleTime == null) {
                firstVisibleTime = now
            }
            // If the view was first visible at 1000 ms and now is 1600 ms, the duration is 600.
            visibleDuration = now - (firstVisibleTime ?: now)
            
            if (visibleDuration >= config.minVisibleDuration) {
                // Viewability threshold met
                if (!finished) {
                    finished = true
                    view.removeCallbacks(checkRunnable)
                    ViewabilityLogger.log(config, "success", visiblePercent, visibleDuration, null)
                    this.onTerminal?.invoke()
                }
                return
            }
        } else {
            // Coverage below the minimum resets the streak, so visibility must be continuous.
            firstVisibleTime = null
            visibleDuration = 0L
        }

        // If the view has been tracked for timeout ms or more without success, tracking fails.
        if (now - startTime >= config.timeout) {
            finish("timeout")
            return
        }

        // Schedule next check
        view.postDelayed(checkRunnable, 100)
    }

    fun finish(reason: String) {
        if (finished) return
        finished = true
        view.removeCallbacks(checkRunnable)
        
        // A timeout is given a clearer reason. It becomes "zero_size" if the last measure found no
        // size, or "never_measured" if nothing was ever visible.
        val finalReason = when {
            reason == "timeout" && lastReason == "zero_size" -> "zero_size"
            reason == "timeout" && visiblePercent == 0 && visibleDuration == 0L -> "never_measured"
            else -> reason
        }
        
        ViewabilityLogger.log(config, "failure", visiblePercent, visibleDuration, finalReason)
        this.onTerminal?.invoke()
    }

    companion object {
        /**
         * Stateless function to quickly measure the visibility of a view.
         */
        fun measure(view: View, globalRect: Rect): ViewabilityMeasurement {
            // A detached view is the only case measure() marks for immediate failure.
            if (!view.isAttachedToWindow) {
                return ViewabilityMeasurement(0, false, "detached_before_threshold")
            }
            // A hidden view counts as measurable but 0% visible. This resets the streak without
            // ending tracking.
            if (!view.isShown || view.windowVisibility != View.VISIBLE) {
                return ViewabilityMeasurement(0, true, null)
            }
            val width = view.width
            val height = view.height
            if (width <= 0 || height <= 0) {
                return ViewabilityMeasurement(0, false, "zero_size")
            }
            val visible = view.getGlobalVisibleRect(globalRect)
            if (!visible) {
                return ViewabilityMeasurement(0, true, null)
            }
            // Long math avoids Int overflow on large views.
            val visibleArea = globalRect.width().toLong() * globalRect.height().toLong()
            val totalArea = width.toLong() * height.toLong()
            // For a 200x100 view with 200x50 on screen, 10000 / 20000 gives 50%.
            val percent = ((visibleArea.toDouble() / totalArea.toDouble()) * 100.0).roundToInt().coerceIn(0, 100)
            return ViewabilityMeasurement(percent, true, null)
        }
    }
}
