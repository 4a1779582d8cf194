package com.welviza.gamekit.tracking

import com.adjust.sdk.Adjust
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.welviza.gamekit.android.utils.RewardedAdCallback
import com.welviza.gamekit.android.utils.consent.ConsentManager
import com.welviza.gamekit.entities.ConsentModeStatus
import com.welviza.gamekit.reasons.WillReachMaxTimeAntiAddictionReason
import com.welviza.gamekit.support.AdmobUtil
import com.welviza.gamekit.utils.RemoteNotifications
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.example.ExampleGame
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import standin.server.Store
import java.util.concurrent.TimeUnit

/**
 * GameKit's background jobs from the example: collector batches, network checks, push, notifications kept until a
 * role is set, AdMob revenue, customer-support notices, consent, real name and the online limit.
 */
@RunWith(RobolectricTestRunner::class)
// a sandbox of its own, as a fresh process: GameKit's state is process-wide
@Config(instrumentedPackages = ["com.welviza.gamekit.tracking"])
class GameKitBackgroundJobsTest {

    @Test
    fun backgroundJobsReachTheServerAndPromptThePlayer() {
        val server = StandInServer.start(0)
        try {
            val store = server.store()
            ExampleGame.server = server
            ExampleGame.configure(server)
            val game = GameKitApi.gameConfig(store, "gamekit_demo")
            game.addProperty("mdata_batch_post_size", 4)
            game.addProperty("in_european_economic_area", true)
            game.add("anti_addiction", JsonParser.parseString(
                """{"is_available":true,"pre_force_notice":300,"identified_user_rules":[{"min_age":0,"max_age":18}]}"""))
            val host = ExampleGame.start(GameKitApi.packageSettings(server))
            waitFor(host) { GameKitBridge.gameKitCore?.currentPlayer != null }
            val core = GameKitBridge.gameKitCore!!

            // Tracking: the game's events reach the collector, decrypted there with the same key, at most 4 a post.
            for (i in 1..9) GameKitBridge.logEvent("k4_level_$i", mapOf("level" to i), 1)
            waitFor(host, idle = 11) { GameKitApi.mdataEvents(store).count { it.get("event").asString.startsWith("k4_level_") } == 9 }
            val batches = store.log<Int>("gamekit.mdata_batches")
            assertTrue(batches.toString(), batches.all { it <= 4 } && batches.contains(4))

            // Network detection: the configured target (the server's own loopback host) is pinged and traced at init.
            waitFor(host, idle = 11) { events(store, "network_ping").isNotEmpty() && events(store, "network_traceroute").isNotEmpty() }
            val ping = events(store, "network_ping")[0]
            assertEquals("127.0.0.1", ping.get("target_ip").asString)
            assertEquals("0%", ping.get("packet_loss_rate").asString)
            assertEquals("2", ping.get("times").asString)
            assertTrue(ping.toString(), ping.get("avg").asDouble > 0)
            assertEquals("127.0.0.1", events(store, "network_traceroute")[0].get("trace_hops").asString)
            // Checks allowed with no targets configured have nothing to do.
            core.remoteGameConfig!!.networkDetectConfig.pingTargetList = emptyList()
            core.remoteGameConfig!!.networkDetectConfig.tracerouteTargetList = emptyList()
            core.trackingKit.logNetworkDetectPing()
            core.trackingKit.logNetworkDetectTraceroute()

            // Push: the device token reaches the server.
            GameKitBridge.subscribe("abc")
            waitFor(host) { store.table<String>("gamekit.push_tokens").containsValue("abc") }

            // A notification opened with its ops payload is reported, and kept until a role is set; then reported again under it.
            GameKitBridge.handleNotification(mapOf("ops_receipt_properties" to """{"push_id":"k4-push"}"""), null)
            waitFor(host, idle = 11) { notifications(store).size == 1 }
            assertEquals(1, RemoteNotifications.readNotifications()?.size)
            ExampleGame.setRole("role-1", "server-1")
            waitFor(host, idle = 11) { notifications(store).size == 2 }
            assertEquals("role-1", notifications(store)[1].getAsJsonObject("user_info").get("role_id").asString)
            assertNull(RemoteNotifications.readNotifications())

            // AdMob: a rewarded ad of the configured unit plays; its paid impression (0.25 USD) is reported as revenue once
            // it passes a step of 0.1.
            RewardedAd.outcome = RewardedAd.Outcome.REWARDED
            RewardedAd.paidValueMicros = 250_000
            val calls = mutableListOf<String>()
            AdmobUtil.createAndLoadRewardedAd("reward_gems", "chest", host.top(), object : RewardedAdCallback {
                override fun onRewardedAdLoaded() { calls += "loaded" }
                override fun onRewardedAdFailed(errorMessage: String) { calls += "failed $errorMessage" }
                override fun onRewardedAdOpened() { calls += "opened" }
                override fun onRewardedAdReward() { calls += "reward" }
                override fun onRewardedAdClosed() { calls += "closed" }
            })
            waitFor(host, idle = 11) { events(store, "Ad_income_0.2").isNotEmpty() }
            assertEquals(listOf("loaded", "opened", "reward", "closed"), calls)
            assertTrue(RewardedAd.lastShownOptions!!.customData.contains("role-1"))
            AdmobUtil.createAndLoadRewardedAd("not_configured", null, host.top(), object : RewardedAdCallback {
                override fun onRewardedAdLoaded() {}
                override fun onRewardedAdFailed(errorMessage: String) { calls += "failed" }
                override fun onRewardedAdOpened() {}
                override fun onRewardedAdReward() {}
                override fun onRewardedAdClosed() {}
            })
            waitFor(host) { calls.last() == "failed" }

            // Notices: the support desk's unread count and the surveys, for this player.
            ExampleGame.supportMessages(3)
            store.table<JsonObject>("gamekit.surveys")["s1"] = JsonParser.parseString("""{"id":"s1","title":"How was it?","url":"/survey/s1"}""").asJsonObject
            core.fetchNews()
            waitFor(host) { core.tipsNumber == 3 && core.surveyList?.surveys?.size == 1 }
            assertEquals("How was it?", core.surveyList!!.surveys[0].title)

            // Consent in the EEA with no consent given yet: Adjust is told of the EEA and no ad consent; Firebase gets none.
            val sharing = Adjust.thirdPartySharing.last().granularOptions["google_dma"]
            assertEquals(mapOf("eea" to "1", "ad_personalization" to "0", "ad_user_data" to "0"), sharing)
            assertTrue(FirebaseAnalytics.consent.isEmpty())
            assertEquals("example-code", ConsentManager.consentConfig?.codeId)
            val given = ConsentModeStatus(true, false, true, false)
            core.cacheConsentModeStatus(given)
            assertEquals(given, core.getConsentModeStatus())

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

            // The online limit from the server (200 s left for a minor): the warning shows before the limit is reached,
            // and the server is told.
            val warning = WillReachMaxTimeAntiAddictionReason().message!!
            waitFor(host, idle = 1) {
                // the player reads the age notice after the real name, unless the warning has already taken its place
                if (host.find(warning) == null && host.find("input_realname_id") == null && host.find("OK") != null) host.run(":click OK")
                host.find(warning) != null
            }
            assertEquals("x_min_later", store.log<JsonObject>("gamekit.events")
                .last { it.get("kind").asString == "anti-addiction-offline" }.getAsJsonObject("fields").get("action_type").asString)
        } finally {
            server.stop()
        }
    }

    private fun events(store: Store, name: String): List<JsonObject> =
        GameKitApi.mdataEvents(store).filter { it.get("event").asString == name }.map { it.getAsJsonObject("params") }

    private fun notifications(store: Store): List<JsonObject> =
        GameKitApi.mdataEvents(store).filter { it.get("event").asString == "sdk_received_notification" && it.toString().contains("k4-push") }

    /** A resident identity number: the 17 digits and their check digit. */
    private fun idNumber(digits: String): String {
        val w = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        val sum = digits.indices.sumOf { (digits[it] - '0') * w[it] }
        return digits + "10X98765432"[sum % 11]
    }

    private fun waitFor(host: AndroidHost, idle: Long = 0, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            if (System.currentTimeMillis() >= end) println(host.run(":screen"))
            assertTrue("timed out", System.currentTimeMillis() < end)
            if (idle > 0) ShadowLooper.idleMainLooper(idle, TimeUnit.SECONDS)
            host.step()
            Thread.sleep(20)
        }
    }
}
