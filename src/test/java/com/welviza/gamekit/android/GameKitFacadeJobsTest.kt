package com.welviza.gamekit.android

import android.app.NotificationManager
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.facebook.login.LoginManager
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.ktplay.open.KTPlay
import com.ktplay.open.KTRewardItem
import com.welviza.gamekit.android.converjava.BackgroundEventsProxy
import com.welviza.gamekit.android.converjava.FutureFusionGameKitCallback
import com.welviza.gamekit.android.converjava.Listener
import com.welviza.gamekit.android.converjava.PromiseUtil
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.ScreenCastUtil
import com.welviza.gamekit.android.view.VideoFloatingEntry
import com.welviza.gamekit.entities.GameRole
import com.welviza.gamekit.entities.SocialPlatform
import com.welviza.gamekit.events.PlayerSwitchedEvent
import com.welviza.gamekit.events.ShareFinishedEvent
import com.welviza.gamekit.example.ExampleGame
import com.welviza.gamekit.example.rejection
import com.welviza.gamekit.example.value
import com.welviza.gamekit.example.waitFor
import com.welviza.gamekit.utils.PromiseInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import standin.host.AndroidHost
import standin.server.GameKitApi
import standin.server.StandInServer

/**
 * GameKit's facade jobs from the example game: share, permissions, screen recording, the Java-facing
 * proxies, the blocked-player prompt, social friends and KTPlay rewards; one start (the device's player logged in
 * silently at init), one section per job.
 */
@RunWith(RobolectricTestRunner::class)
class GameKitFacadeJobsTest {
    private lateinit var server: StandInServer
    private lateinit var host: AndroidHost

    @After
    fun stop() {
        ShareDialog.outcome = ShareDialog.Outcome.CANCEL
        LoginManager.outcome = LoginManager.Outcome.CANCEL
        server.stop()
        System.clearProperty("https.proxyHost")
        System.clearProperty("https.proxyPort")
    }

    // in a sandbox of its own, as a fresh process (GameKit's state is process-wide)
    @Test
    @Config(instrumentedPackages = ["com.welviza.gamekit.android.converjava"])
    fun facadeJobsFromTheExampleGame() {
        server = StandInServer.start(0)
        server.routeOutsideHostsHere()
        ExampleGame.server = server
        host = ExampleGame.start(GameKitApi.packageSettings(server))
        waitFor { GameKitBridge.gameKitCore?.currentPlayer != null }
        val proxy = BackgroundEventsProxy(FutureFusionGameKit.backgroundEvents!!)
        val shares = mutableListOf<String>()
        proxy.addShareResultListener(object : Listener<ShareFinishedEvent> {
            override fun onCallback(data: ShareFinishedEvent) {
                shares += "${data.platform} ${data.isSuccess}"
            }
        })

        // share a text and link to Facebook: resolves with FACEBOOK, shareFinished reports it; cancel rejects
        ShareDialog.outcome = ShareDialog.Outcome.SUCCESS
        assertEquals(SocialPlatform.FACEBOOK, value(ExampleGame.share(host.top(), arrayOf("FACEBOOK"), "Play with me", "https://example.com/invite")))
        assertEquals("https://example.com/invite", (ShareDialog.shown.last() as ShareLinkContent).contentUrl.toString())
        ShareDialog.outcome = ShareDialog.Outcome.CANCEL
        assertEquals("User cancel", rejection(ExampleGame.share(host.top(), arrayOf("FACEBOOK"), "Play with me", "https://example.com/invite")))
        assertEquals(listOf("FACEBOOK true", "FACEBOOK false"), shares)
        // Twitter from the picker ends the share
        val twitter = ExampleGame.share(host.top(), arrayOf("FACEBOOK", "TWITTER"), "Play with me", "https://example.com/invite")
        act(":click share_twitter")
        assertEquals("unrealized TWITTER platform", rejection(twitter))

        // requestPermission for the camera: refused (then "not now" in the settings guide) rejects, granted resolves
        val refused = FutureFusionGameKit.requestPermission(host.top(), arrayOf(android.Manifest.permission.CAMERA))
        act(":click gamekit_permission_agree")
        act(":deny")
        act(":click gamekit_permission_cancel")
        waitFor { refused.state != PromiseInterface.PromiseState.PENDING }
        assertEquals(PromiseInterface.PromiseState.REJECTED, refused.state)
        val granted = FutureFusionGameKit.requestPermission(host.top(), arrayOf(android.Manifest.permission.CAMERA))
        act(":click gamekit_permission_agree")
        act(":grant")
        assertEquals(Unit, value(granted))

        // screen recording: the microphone, then the system's capture consent; ScreenCastService records until stopped
        ScreenCastUtil.start(host.top())
        act(":click gamekit_permission_agree")
        act(":grant") // the microphone
        act(":grant") // the screen capture
        val notifications = shadowOf(host.top().getSystemService(NotificationManager::class.java))
        waitFor { notifications.getNotification(60002) != null }
        assertEquals(View.VISIBLE, VideoFloatingEntry.view!!.visibility)
        ScreenCastUtil.stop(host.top())
        host.pump(300)
        assertNull(notifications.getNotification(60002))
        assertEquals(View.INVISIBLE, VideoFloatingEntry.view!!.visibility)

        // a converted promise calls onSuccess and eventually
        val calls = mutableListOf<String>()
        PromiseUtil.convertCallback(GameKitBridge.fetchGameRoleList(), object : FutureFusionGameKitCallback<List<GameRole>> {
            override fun onSuccess(value: List<GameRole>) { calls += "onSuccess ${value.size}" }
            override fun onFailure(reason: Throwable) { calls += "onFailure" }
            override fun eventually() { calls += "eventually" }
        })
        waitFor { "eventually" in calls }
        assertEquals(listOf("onSuccess 0", "eventually"), calls)

        // getFriends: the social hosts' friends (answered by the stand-in through its proxy)
        ExampleGame.addFriend("facebook", "fb-token", "1001", "Ann Lee")
        ExampleGame.addFriend("vk", "vk-token", "2002", "Ivan Petrov")
        assertEquals(listOf("1001 Ann Lee"), value(ExampleGame.getFriends("FACEBOOK", "fb-token")).map { "${it.id} ${it.name}" })
        assertEquals(listOf("2002 Ivan Petrov"), value(ExampleGame.getFriends("VK", "vk-token")).map { "${it.id} ${it.name}" })

        // a KTPlay reward is exchanged on the server for the current player
        ExampleGame.setRole("role-1", "server-1")
        KTPlay.dispatchReward(KTRewardItem("msg-1", "gems", 10))
        val exchanged = server.store().table<String>("gamekit.ktplay_exchanged")
        waitFor { exchanged.isNotEmpty() }
        assertEquals(mapOf("msg-1" to GameKitBridge.gameKitCore!!.currentPlayer!!.playerId), exchanged.toMap())

        // a blocked player: the server refuses with 1006 and the blocked dialog shows
        ExampleGame.blockPlayer()
        assertEquals("player blocked", rejection(GameKitBridge.fetchGameRoleList()))
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("This account is blocked", dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        act(":click button2") // close

        // a Java listener added through BackgroundEventsProxy hears a login (to another account)
        val switched = mutableListOf<String>()
        proxy.addPlayerSwitchedListener(object : Listener<PlayerSwitchedEvent> {
            override fun onCallback(data: PlayerSwitchedEvent) {
                switched += data.newPlayer.nickname
            }
        })
        LoginManager.outcome = LoginManager.Outcome.SUCCESS
        LoginManager.account = arrayOf("fb-1", "Ann Lee", "fb-token-1")
        val login = GameKitBridge.switchAccount()
        act(":click gamekit_login_style_selector_facebook")
        value(login)
        assertEquals(listOf("Ann Lee"), switched)
    }

    private fun act(line: String) {
        host.pump(300)
        host.run(line)?.let { assertTrue(it, !it.startsWith("[host] no ")) }
        host.pump(300)
    }

    private fun <T> value(promise: PromiseInterface<T>): T = host.value(promise, 30_000)

    private fun rejection(promise: PromiseInterface<*>): String? = host.rejection(promise, 30_000)

    private fun waitFor(condition: () -> Boolean) = host.waitFor(30_000, condition)
}
