/*
 * Drives ExampleActivity end to end under Robolectric. It loads the example config into
 * StandInServer and points the SDK's config server property at it. It clears the config database,
 * then steps the main looper until the interstitial closes or ten seconds pass.
 */
package com.gartebex.example

import android.os.Looper
import com.gartebex.sdk.mediation.AppStartTestRunner
import com.gartebex.sdk.mediation.remote_config.db.RemoteConfigDatabase
import com.gartebex.standin.StandInServer
import com.google.gson.JsonParser
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs [ExampleActivity] under Robolectric against the stand-in server with the example config,
 * and prints the callbacks the activity got.
 */
@RunWith(AppStartTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val server = StandInServer()
        try {
            server.mainConfig = JsonParser.parseString(javaClass.getResource("/example/config.json")!!.readText()).asJsonObject
            // The config's batched logging goes to the stand-in's logging endpoint.
            server.mainConfig!!.getAsJsonObject("config").addProperty("loggingEndPointUrl", "${server.url}/events")
            System.setProperty("gartebex.configServer", server.url)
            // Room refuses clearAllTables on the main thread, so it runs on a worker that is
            // joined. Clearing means no config cached by an earlier run is used.
            thread { RemoteConfigDatabase.getDatabase(RuntimeEnvironment.getApplication())!!.clearAllTables() }.join()
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            val deadline = System.currentTimeMillis() + 10_000
            while ("interstitial closed" !in activity.log && System.currentTimeMillis() < deadline) {
                // idleFor advances the looper clock by 10 ms, so delayed posts such as the close
                // button or end-card auto-close can run. The sleep gives background work real
                // time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
                Thread.sleep(5)
            }
            activity.log.forEach { println("example: $it") }
            println("example: ${server.eventBatches.size} event batches logged")
            // The whole log is the failure message. The run passes only if both the banner
            // impression and the interstitial close were seen.
            assertTrue(activity.log.toString(), "banner impression" in activity.log && "interstitial closed" in activity.log)
        } finally {
            server.stop()
            // Runs even when the test fails, so the server and the system property do not leak
            // into other tests.
            System.clearProperty("gartebex.configServer")
        }
    }
}
