/*
 * AdIdentifierHelper collects identifiers that other code reads at any time. Construction starts a
 * background read of the advertising id. startSession sets a fresh ULID and schedules it to be
 * blanked later. Fields written from the IO coroutine are volatile so that readers on other
 * threads see the new values. Until the background read ends, advertisingId is null and extras is
 * empty.
 */
package com.gartebex.sdk.mediation.analytics

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import com.gartebex.sdk.mediation.buildDeviceParams
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The session id, which ends [SESSION_MINUTES] after it started, and the device's identifiers. The
 * advertising id is read once, off the main thread; it stays null where Google Play services are
 * absent.
 */
internal class AdIdentifierHelper(context: Context) {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. IO suits the blocking Play
     * services call.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile
    var sessionId: String = ""
        private set
    /**
     * This starts as an already completed job, so code that waits on it before the first session
     * does not hang.
     */
    var sessionJob: Job = Job().apply { complete() }
        private set

    @SuppressLint("HardwareIds")
    val deviceId: String = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    /**
     * A new ULID is made for each instance; it is not stored anywhere.
     */
    val defaultDeviceId: String = ULID.generate()

    @Volatile
    var advertisingId: String? = null
        private set

    @Volatile
    var extras: Map<String, String> = emptyMap()
        private set

    init {
        scope.launch {
            // Any exception from Play services leaves advertisingId null and extras empty.
            runCatching { AdvertisingIdClient.getAdvertisingIdInfo(context) }.getOrNull()?.let {
                advertisingId = it.id
                extras = mapOf("limitAdTracking" to it.isLimitAdTrackingEnabled.toString())
            }
        }
    }

    fun startSession() {
        sessionId = ULID.generate()
        sessionJob = scope.launch {
            delay(TimeUnit.MINUTES.toMillis(SESSION_MINUTES))
            // The empty string marks that no session is active.
            sessionId = ""
        }
    }

    /**
     * The advertising id is read at call time, so it is still null if the background read has not
     * finished yet.
     */
    fun getDeviceInfo(context: Context): Map<String, String?> =
        buildDeviceParams(advertisingId, DEVICE_TAGS)

    companion object {
        // Minutes are converted by TimeUnit: 30 gives 1,800,000 ms of delay.
        const val SESSION_MINUTES = 30L
        private val DEVICE_TAGS = listOf("MODEL", "MANUFACTURER", "PRODUCT", "SDK", "VERSION", "DEVICE", "NAME")
    }
}
