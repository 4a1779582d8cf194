package com.welviza.gamekit.example

import com.welviza.gamekit.android.entity.PackageSettings
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.globals.Language
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.server.GameKitApi
import standin.server.StandInServer

/** A game that prepares GameKit (preInit) and logs in without calling init: the login runs init, with its follow-up work. */
@RunWith(RobolectricTestRunner::class)
// a sandbox of its own, as a fresh process: GameKit's state is process-wide
@Config(instrumentedPackages = ["com.welviza.gamekit.tasking"])
class GameKitLoginFirstTest {

    @Test
    fun loginBeforeInitRunsInitAndItsFollowUpWork() {
        val server = StandInServer.start(0)
        try {
            val host = PromiseHost()
            GameKitApi.packageSettings(server).forEach { (key, value) -> PackageSettings.put(key, value) }
            GameKitBridge.preInit(RuntimeEnvironment.getApplication(), false, Language.ENGLISH)
            val player = host.value(GameKitBridge.login(host.start(GameActivity::class.java)), 60_000)
            assertEquals("device", player.platform.platform)
            // after init: the third-party tokens are fetched
            host.waitFor(60_000) { server.store().log<String>("requests").any { it.contains("/third-party-tokens") } }
        } finally {
            server.stop()
        }
    }
}
