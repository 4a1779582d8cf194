package com.welviza.gamekit.example

import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.globals.Globals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import standin.host.AndroidHost
import standin.server.GameKitApi
import standin.server.StandInServer
import java.util.concurrent.TimeUnit

/** The GameKit example's start: init against the stand-in server, first while it is down, then while it is up. */
@RunWith(RobolectricTestRunner::class)
// a sandbox of its own, as a fresh process: GameKit's state is process-wide (hosts are read once)
@Config(instrumentedPackages = ["com.welviza.gamekit.example"])
class GameKitStartTest {

    @Test
    fun initRetriesWhileTheServerIsDownThenCompletesAgainstIt() {
        // The settings name a server that isn't listening yet.
        val first = StandInServer.start(0)
        val port = first.port()
        val settings = GameKitApi.packageSettings(first)
        first.stop()
        // An earlier run backed the device id up; this run keeps it.
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        app.getSharedPreferences("gamekit_backup_prefs", android.content.Context.MODE_PRIVATE).edit()
            .putString("device_id", "backup-device-7").commit()

        val host = ExampleGame.start(settings)
        host.pump(1500)
        val core = GameKitBridge.gameKitCore!!
        assertEquals("backup-device-7", core.clientInfo.deviceId)
        assertNull(core.remoteGameConfig)
        val stored = storedEvents()
        assertEquals(3, stored.count { it.contains("\"sdk_config_retry\"") })
        assertEquals(1, stored.count { it.contains("\"sdk_initialize_failed\"") })

        // A login while the game's next init is in flight waits for it, and gets its failure.
        GameKitBridge.init(app, false, Globals.currentLanguage)
        val login = GameKitBridge.login(ExampleGame.game!!)
        assertNotEquals("(resolved)", host.rejection(login, 30_000))

        // The game calls init again once the server is up.
        val server = StandInServer.start(port)
        try {
            GameKitBridge.init(org.robolectric.RuntimeEnvironment.getApplication(), false, Globals.currentLanguage)
            waitFor(host) { core.currentPlayer != null }
            assertNotNull("configuration fetched", core.remoteGameConfig)
            assertEquals("device", core.currentPlayer!!.platform.platform)
            assertTrue(server.store().log<String>("requests").any { it.contains("/configurations") })

            // sdkInitSuccess: the first-activity events follow it; the event consumer posts every 10 s.
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
            waitFor(host) { GameKitApi.mdataEvents(server.store()).any { it.get("event").asString == "sdk_init_done" } }
            val names = GameKitApi.mdataEvents(server.store()).map { it.get("event").asString }
            assertTrue(names.contains("sdk_initialize_done"))
            assertTrue(names.contains("sdk_silent_logged_in"))

            // The game's own event reaches the collector with the next post.
            GameKitBridge.logEvent("level_up", mapOf("level" to 3), 1)
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS)
            waitFor(host) { GameKitApi.mdataEvents(server.store()).any { it.get("event").asString == "level_up" } }
        } finally {
            server.stop()
        }
    }

    private fun storedEvents(): List<String> {
        val storage = Globals.gameEngine!!.eventLogStorage
        return storage.allKeys().map { storage.get(it) }
    }

    private fun waitFor(host: AndroidHost, condition: () -> Boolean) = host.waitFor(60_000, condition)
}
