package com.welviza.gamekit.tracking

import com.google.gson.JsonParser
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.example.ExampleGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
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

/** GameKit's background jobs from the example: collector batches, push, notifications, real name and the online limit. */
@RunWith(RobolectricTestRunner::class)
// a sandbox of its own, as a fresh process: GameKit's state is process-wide
@Config(instrumentedPackages = ["com.welviza.gamekit.tracking"])
class GameKitBackgroundJobsTest {

    @Test
    fun backgroundJobsReachTheServerAndPromptThePlayer() {
        val server = StandInServer.start(0)
        try {
            val store = server.store()
            val game = GameKitApi.gameConfig(store, "gamekit_demo")
            game.addProperty("mdata_batch_post_size", 4)
            game.add("anti_addiction", JsonParser.parseString(
                """{"is_available":true,"pre_force_notice":300,"identified_user_rules":[{"min_age":0,"max_age":18}]}"""))
            val host = ExampleGame.start(GameKitApi.packageSettings(server))
            waitFor(host) { GameKitBridge.gameKitCore?.currentPlayer != null }

            // Tracking: the game's events reach the collector, decrypted there with the same key, at most 4 a post.
            for (i in 1..9) GameKitBridge.logEvent("k4_level_$i", mapOf("level" to i), 1)
            waitFor(host, idle = 11) { GameKitApi.mdataEvents(store).count { it.get("event").asString.startsWith("k4_level_") } == 9 }
            val batches = store.log<Int>("gamekit.mdata_batches")
            assertTrue(batches.toString(), batches.all { it <= 4 } && batches.contains(4))

            // Push: the device token reaches the server.
            GameKitBridge.subscribe("abc")
            waitFor(host) { store.table<String>("gamekit.push_tokens").containsValue("abc") }

            // A notification opened with its ops payload is reported.
            GameKitBridge.handleNotification(mapOf("ops_receipt_properties" to """{"push_id":"k4-push"}"""), null)
            waitFor(host, idle = 11) {
                GameKitApi.mdataEvents(store).any { it.get("event").asString == "sdk_received_notification" && it.toString().contains("k4-push") }
            }

            // Real name: the server requires it, so the login prompts; an invalid id is refused by the code's check.
            val account = store.table<GameKitApi.Account>("gamekit.accounts").values
                .first { it.playerId == GameKitBridge.gameKitCore!!.currentPlayer!!.playerId }
            account.activeSeconds = 3600 - 200L
            GameKitBridge.login(host.top(), false)
            val agree = GameKitBridge.application!!.getString(com.welviza.gamekit.R.string.gamekit_agree)
            waitFor(host) { host.find(agree) != null }
            host.run(":click $agree")
            waitFor(host) { host.find("input_realname_id") != null }
            host.run(":type input_realname_name 张三")
            host.run(":type input_realname_id 110101201401011230")
            host.run(":click gamekit_submit")
            host.pump(1000)
            assertNotNull("the prompt stays", host.find("input_realname_id"))
            assertFalse(store.log<String>("requests").any { it.contains("social-identify") })
            host.run(":type input_realname_id ${idNumber("11010120140101123")}")
            host.run(":click gamekit_submit")
            waitFor(host) { account.antiAddiction.get("is_social_identified").asBoolean }
            assertEquals(12, account.antiAddiction.get("age").asInt)

            // The online limit from the server (200 s left for a minor) prompts the player before it is reached.
            waitFor(host, idle = 10) { store.log<com.google.gson.JsonObject>("gamekit.events").any { it.get("kind").asString == "anti-addiction-offline" } }
        } finally {
            server.stop()
        }
    }

    /** A resident identity number: the 17 digits and their check digit. */
    private fun idNumber(digits: String): String {
        val w = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        val sum = digits.indices.sumOf { (digits[it] - '0') * w[it] }
        return digits + "10X98765432"[sum % 11]
    }

    private fun waitFor(host: AndroidHost, idle: Long = 0, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            if (idle > 0) ShadowLooper.idleMainLooper(idle, TimeUnit.SECONDS)
            host.step()
            Thread.sleep(20)
        }
    }
}
