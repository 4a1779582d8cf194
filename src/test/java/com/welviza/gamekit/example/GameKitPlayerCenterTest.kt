package com.welviza.gamekit.example

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.facebook.login.LoginManager
import com.ktplay.open.KTPlay
import com.vk.api.sdk.VK
import com.welviza.gamekit.android.activity.GameKitFragmentBindActivity
import com.welviza.gamekit.android.activity.GameKitFragmentLoginActivity
import com.welviza.gamekit.android.activity.GameKitPersonalCenterActivity
import com.welviza.gamekit.android.activity.GameKitResetPasswordActivity
import com.welviza.gamekit.android.activity.GameKitSetPasswordActivity
import com.welviza.gamekit.android.activity.GameKitWebActivity
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.entities.AgreementType
import com.welviza.gamekit.entities.ConnectPlatform
import com.welviza.gamekit.utils.PromiseInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.host.AndroidHost
import standin.server.GameKitApi
import standin.server.StandInServer
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * The player center's jobs from the GameKit example, as its player uses them one after another. One test method:
 * GameKit keeps the Application of its first init, and Robolectric gives each test method a new one.
 */
@RunWith(RobolectricTestRunner::class)
class GameKitPlayerCenterTest {
    private lateinit var server: StandInServer
    private lateinit var host: AndroidHost
    private val playerId get() = GameKitBridge.gameKitCore!!.currentPlayer!!.playerId

    // a sandbox of its own, as a fresh process (GameKit's state is process-wide)
    @Test
    @Config(instrumentedPackages = ["com.welviza.gamekit.android.view"])
    fun playerCenterJobsFromTheExample() {
        server = StandInServer.start(0)
        try {
            host = ExampleGame.start(GameKitApi.packageSettings(server))
            waitFor { GameKitBridge.gameKitCore?.currentPlayer != null }
            fetchGameRoleListHasTheCurrentRole()
            floatingEntryShowsOpensTheCenterWithThePlayerAndHides()
            webRowsOpenTheirPagesOnTheServer()
            payHistoryListsTheOrders()
            theBindPageShowsAPlatformLinkedMeanwhileOnItsNextStart()
            bindingAnEmailWithTheServersCodeShowsItConnected()
            aWrongCurrentPasswordFailsAndARightOneChangesIt()
            theNextLoginNeedsTheNewPasswordAndPromptsTheRequestedDeletion()
        } finally {
            server.stop()
        }
    }

    private fun fetchGameRoleListHasTheCurrentRole() {
        host.run("currentGameRole {\"role_id\":\"hero-7\",\"server_id\":\"s2\",\"role_name\":\"Hero\"}")
        waitFor { value(GameKitBridge.fetchGameRoleList()).any { it.roleID == "hero-7" && it.serverID == "s2" } }
    }

    private fun floatingEntryShowsOpensTheCenterWithThePlayerAndHides() {
        host.run("showFloatingEntry")
        waitFor { host.find("gamekit_floating_entry") != null }
        // untouched for 3 s it tucks half away: a tap brings it back, the next one opens the center
        for (tap in 1..3) {
            if (host.top() is GameKitPersonalCenterActivity) break
            host.run(":click gamekit_floating_entry")
            host.pump(700)
        }
        waitFor { host.top() is GameKitPersonalCenterActivity }
        assertEquals("ID:$playerId", host.top()!!.findViewById<TextView>(com.welviza.gamekit.R.id.gamekit_personal_text_uid)!!.text.toString())
        back { host.top() is GameActivity }
        host.run("hideFloatingEntry")
        waitFor { host.find("gamekit_floating_entry") == null }
    }

    private fun webRowsOpenTheirPagesOnTheServer() {
        host.run("showPlayerCenter")
        waitFor { host.top() is GameKitPersonalCenterActivity }
        for (row in listOf("personalCenter_custom_service", "personalCenter_account_info", "personalCenter_account_deletion")) {
            host.run(":click $row")
            assertPageOnTheServer()
            back { host.top() is GameKitPersonalCenterActivity }
        }
        // the forum row opens the game's community (KTPlay)
        host.run(":click personalCenter_bbs")
        waitFor { KTPlay.calls.contains("show") }
        GameKitBridge.showAgreement(AgreementType.PRIVACY_POLICY)
        assertTrue(assertPageOnTheServer(forThePlayer = false).startsWith(server.baseUrl() + "/terms/privacy_policy"))
        back { host.top() is GameKitPersonalCenterActivity }
    }

    private fun payHistoryListsTheOrders() {
        // two purchases the store leaves unpaid: each order stays on the server as created
        rejection(GameKitBridge.purchase("gems_300", null))
        rejection(GameKitBridge.purchase("gems_60", null))
        waitFor { host.top() is GameKitPersonalCenterActivity }
        host.run(":click personalCenter_chargeHistory")
        waitFor { (host.find("gamekit_pay_history_layout") as? RecyclerView)?.adapter?.itemCount == 2 }
        host.pump(100)
        assertNotNull(host.find("gems_300"))
        assertNotNull(host.find("gems_60"))
        back { host.top() is GameKitPersonalCenterActivity }
    }

    private fun theBindPageShowsAPlatformLinkedMeanwhileOnItsNextStart() {
        // the full bind page of a player with no platform linked: no linked section
        GameKitFragmentBindActivity.bind(host.top()!!, ConnectPlatform.ALL)
        waitFor { host.find("gamekit_unconnected_parent") != null }
        assertNull(host.find("gamekit_connected_parent"))
        val page = host.top()
        // VK linked meanwhile (the game's own bind, through VK's sign-in)
        VK.outcome = VK.Outcome.SUCCESS
        VK.account = arrayOf("vk-7", "vk-token-7", "vera@vk.example")
        value(GameKitFragmentBindActivity.bind(host.top()!!, ConnectPlatform.VK))
        waitFor { host.top() === page }
        // back from the background, the first page fetches again and shows VK linked
        host.run(":background")
        host.run(":foreground")
        waitFor { host.find("gamekit_connected_parent") != null }
        back { host.top() is GameKitPersonalCenterActivity }
    }

    private fun bindingAnEmailWithTheServersCodeShowsItConnected() {
        assertNull(host.find("personalCenter_changePassword")) // a device player has no password to change
        host.run(":click personalCenter_connect")
        waitFor { host.find("Email") != null }
        // Twitter can't be linked here: its screen ends and the bind rejects
        assertNotEquals("(resolved)", rejection(GameKitFragmentBindActivity.bind(host.top()!!, ConnectPlatform.TWITTER)))
        host.run(":click Email")
        waitFor { host.find("gamekit_input_email") != null }
        // turned (recreated), the page keeps the one bind page it restores
        host.top()!!.recreate()
        host.pump(300)
        assertEquals(1, (host.top() as GameKitFragmentBindActivity).supportFragmentManager.fragments
            .count { it.id == com.welviza.gamekit.R.id.fragment_content })
        host.run(":type gamekit_input_email bind@example.com")
        host.run(":click gamekit_code_send_text")
        waitFor { GameKitApi.lastCode(server.store(), "bind@example.com") != null }
        host.run(":type gamekit_input_code ${GameKitApi.lastCode(server.store(), "bind@example.com")}")
        host.run(":click gamekit_submit")
        waitFor { host.top() is GameKitSetPasswordActivity }
        host.run(":type gamekit_input_password first-pass1")
        host.run(":type gamekit_input_password_verify first-pass1")
        host.run(":click gamekit_submit")
        waitFor { host.find("bind@example.com") != null }
        assertTrue(host.top() !is GameKitFragmentBindActivity)
        // Facebook links through its sign-in (stand-in) the same way
        LoginManager.outcome = LoginManager.Outcome.SUCCESS
        LoginManager.account = arrayOf("fb-1", "Ann", "fb-token-1")
        host.run(":click Facebook")
        waitFor { host.find("Ann") != null }
        back { host.top() is GameKitPersonalCenterActivity }
    }

    private fun aWrongCurrentPasswordFailsAndARightOneChangesIt() {
        host.run(":click personalCenter_changePassword")
        waitFor { host.top() is GameKitResetPasswordActivity }
        ShadowToast.reset()
        host.run(":type gamekit_old_password wrong-pass1")
        host.run(":type gamekit_new_password second-pass2")
        host.run(":type gamekit_verify_password second-pass2")
        host.run(":click \"Change password\"")
        waitFor { ShadowToast.getTextOfLatestToast() == "The current password is wrong" }
        assertTrue(host.top() is GameKitResetPasswordActivity)
        host.run(":type gamekit_old_password first-pass1")
        host.run(":click \"Change password\"")
        waitFor { host.top() is GameKitPersonalCenterActivity }
    }

    private fun theNextLoginNeedsTheNewPasswordAndPromptsTheRequestedDeletion() {
        // the deletion page's button asks the server for the deletion with the page's player token
        host.run(":click personalCenter_account_deletion")
        val token = Regex("player_token=([^&]+)").find(assertPageOnTheServer())!!.groupValues[1]
        val request = URL(server.baseUrl() + "/player-api/v7.0/submit-deregister").openConnection() as HttpsURLConnection
        request.requestMethod = "POST"
        request.setRequestProperty("player-token", token)
        assertEquals(200, request.responseCode)
        back { host.top() is GameKitPersonalCenterActivity }

        host.run(":click personalCenter_switch")
        waitFor { host.top() is GameKitFragmentLoginActivity }
        host.run(":click gamekit_login_with_email")
        waitFor { host.find("gamekit_forgot_password") != null }
        host.run(":click gamekit_forgot_password")
        host.run(":click reset_password_button")
        assertPageOnTheServer()
        back { host.top() is GameKitFragmentLoginActivity }

        ShadowToast.reset()
        host.run(":type gamekit_input_email bind@example.com")
        host.run(":type gamekit_input_password first-pass1")
        host.run(":click gamekit_submit")
        waitFor { ShadowToast.getTextOfLatestToast() == "Incorrect account or password" }
        host.run(":type gamekit_input_password second-pass2")
        host.run(":click gamekit_submit")
        // logged in: the deletion is prompted, and revoking it clears it on the server
        waitFor { host.find("gamekit_account_deletion_continue") != null }
        host.run(":click gamekit_account_deletion_continue")
        waitFor { host.find("gamekit_account_deletion_continue") == null }
        assertNull(server.store().table<GameKitApi.Account>("gamekit.accounts").getValue(playerId).deregister)
        // the terms accepted, the game goes on (no anti-addiction limit in this game)
        host.run(":click button1")
        waitFor { host.top() is GameActivity }
        host.pump(1000)
        assertNull(host.find("button1"))
    }

    /** The web page on top: its address on the stand-in server, for the player, and the server serves it. */
    private fun assertPageOnTheServer(forThePlayer: Boolean = true): String {
        waitFor { host.top() is GameKitWebActivity }
        val url = shadowOf(host.top()!!.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView).lastLoadedUrl
        assertTrue(url, url.startsWith(server.baseUrl() + "/") && (!forThePlayer || url.contains("player_id=$playerId")))
        assertEquals(url, 200, (URL(url).openConnection() as HttpsURLConnection).responseCode)
        return url
    }

    private fun back(until: () -> Boolean) {
        host.run(":back")
        waitFor(until)
    }

    private fun <T> value(promise: PromiseInterface<T>): T = host.value(promise, 20_000)

    private fun rejection(promise: PromiseInterface<*>): String? = host.rejection(promise, 20_000)

    private fun waitFor(condition: () -> Boolean) = host.waitFor(20_000, condition)
}
