/*
 * Repeats a refresh on the main thread while active is true, calling onRefresh only if the view
 * from viewProvider is attached, shown, in a visible window and has a non-empty on-screen
 * rectangle. Once posted to handler, refreshRunnable schedules itself again every
 * refreshIntervalMillis. Setting active to false stops the next run.
 */
package com.gartebex.sdk.mediation

import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.view.View
import java.util.concurrent.TimeUnit

internal class BannerRefreshController(
    refreshIntervalSeconds: Int?,
    private val viewProvider: () -> View?,
    private val onRefresh: () -> Unit,
) {
    /**
     * Null, zero or negative seconds give 0, and positive values are raised to at least 15 s, so
     * 10 gives 15000 ms and 30 gives 30000 ms.
     */
    val refreshIntervalMillis: Long =
        refreshIntervalSeconds
            ?.takeIf { it > 0 }
            ?.let { TimeUnit.SECONDS.toMillis(it.coerceAtLeast(MIN_REFRESH_INTERVAL_SECONDS).toLong()) }
            ?: 0L

    val handler: Handler = Handler(Looper.getMainLooper())
    var active: Boolean = false

    val refreshRunnable: Runnable = object : Runnable {
        override fun run() {
            if (!active) return
            if (isViewVisible(viewProvider())) {
                onRefresh()
            }
            // Checked again because onRefresh may have turned the controller off, in which case no
            // further run is queued.
            if (active) {
                handler.postDelayed(this, refreshIntervalMillis)
            }
        }
    }

    private fun isViewVisible(view: View?): Boolean {
        if (view == null) return false
        if (!view.isAttachedToWindow) return false
        if (!view.isShown) return false
        if (view.windowVisibility != View.VISIBLE) return false
        val rect = Rect()
        if (!view.getGlobalVisibleRect(rect)) return false
        return rect.width() > 0 && rect.height() > 0
    }

    companion object {
        private const val MIN_REFRESH_INTERVAL_SECONDS = 15
    }
}
