package com.gartebex.sdk.mediation

import android.app.Activity
import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.browser.customtabs.CustomTabsIntent
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicBoolean

object UrlOpener {
    // Application context (for initialization)
    private var appContext: Context? = null

    // Weak reference to the current Activity
    private var activityRef: WeakReference<Activity>? = null

    // Reuse a main‑looper Handler for any off‑thread dispatches
    private val mainHandler = Handler(Looper.getMainLooper())

    // Ensure we register our lifecycle callbacks only once
    private val initialized = AtomicBoolean(false)

    /**
     * Records the application context and starts tracking foreground activities.
     */
    fun initialize(context: Context) {
        // Stores the application context, so this long-lived object never holds an Activity
        // strongly.
        appContext = context.applicationContext

        // Unwrap ContextWrappers to extract an Activity if possible
        val activity = (context.takeIf { it is Activity } as? Activity)
            ?: generateSequence(context) { (it as? ContextWrapper)?.baseContext }
                .filterIsInstance<Activity>()
                .firstOrNull()
        // A WeakReference lets the Activity be garbage collected; dispatchUrl copes with get()
        // returning null.
        if (activity != null) activityRef = WeakReference(activity)

        // Register a lifecycle callback so we always have the "current" foreground Activity
        val app = context.applicationContext as? Application ?: return
        // Callbacks are registered only once, but every call still refreshes appContext and
        // activityRef above.
        if (!initialized.compareAndSet(false, true)) return  // already registered

        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            // activityRef follows the most recently created or resumed Activity.
            override fun onActivityResumed(activity: Activity) {
                Log.d("log", "activity resumed and ref set")
                activityRef = WeakReference(activity)
            }
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                Log.d("log", "activity created and ref set")
                activityRef = WeakReference(activity)
            }

            override fun onActivityPaused(activity: Activity) { /* no-op */ }
            override fun onActivityStarted(activity: Activity) { /* no-op */ }
            override fun onActivityStopped(activity: Activity) { /* no-op */ }
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) { /* no-op */ }
            override fun onActivityDestroyed(activity: Activity) { /* no-op */ }
        })
    }

    /**
     * Open a URL from anywhere. If called on a background thread, it will
     * automatically post back onto the main thread.
     *
     * @param url the URL string to open
     * @param useCustomTabs if true, will open in a Custom Tab when
     *                      an Activity is available.
     */
    fun openUrl(url: String?, useCustomTabs: Boolean) {
        if (url.isNullOrBlank()) return

        // Starting activities and showing Toasts must happen on the main thread. A posted call
        // reads activityRef when it runs, not when it was posted.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post { dispatchUrl(url, useCustomTabs) }
        } else {
            dispatchUrl(url, useCustomTabs)
        }
    }

    private fun dispatchUrl(url: String, useCustomTabs: Boolean) {

        val activity = activityRef?.get()

        // Try Custom Tabs first, if requested and we have a valid Activity. With no app to
        // handle the URL, the fallback below tells the user.
        if (useCustomTabs && activity != null) {
            try {
                CustomTabsIntent.Builder()
                    .build()
                    .launchUrl(activity, Uri.parse(url))
                return
            } catch (e: ActivityNotFoundException) {
                Log.d("UrlOpener", "No app opens $url in a Custom Tab")
            }
        }

        // Fallback: attempt to open in browser via an ACTION_VIEW intent
        val ctx: Context? = activity ?: appContext
        // If initialize never ran and no Activity is tracked, the URL is dropped silently.
        if (ctx != null) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // Required from non‑Activity contexts
                if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            try {
                ctx.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // Shown when no installed app can handle the URL.
                Toast.makeText(ctx, "Unable to open activity", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
