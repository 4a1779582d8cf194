package com.welviza.gamekit.example

import com.welviza.gamekit.android.activity.GameKitFragmentLoginActivity
import com.welviza.gamekit.android.utils.GameKitBridge
import com.vk.api.sdk.VK
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.entities.RevealedPlatform
import com.welviza.gamekit.events.PlayerSwitchedEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import standin.host.AndroidHost
import standin.server.GameKitApi
import standin.server.StandInServer

/**
 * GameKit's login from the example, as a new player on a new device, in one flow (GameKit's state is process-wide and
 * Robolectric gives every test method a new application): closing the login screen, email registration with the code
 * the server sent, the login screen's VK button, switching back from the history, loginByPlatform with VK, phone sign-up
 * with a code.
 */
@RunWith(RobolectricTestRunner::class)
class GameKitLoginTest {

    // in a sandbox of its own, as a fresh process (GameKit's state is process-wide)
    @Test
    @Config(instrumentedPackages = ["com.welviza.gamekit.android.activity"])
    fun newDeviceLogsInRegistersSwitchesAndSignsInWithVK() {
        val server = StandInServer.start(0)
        try {
            // a game whose players are not logged in silently: a new device gets the login screen
            GameKitApi.gameConfig(server.store(), "gamekit_demo").addProperty("silence_login_allowed", false)
            val host = ExampleGame.start(GameKitApi.packageSettings(server))
            host.pump(500)
            val switches = mutableListOf<PlayerSwitchedEvent>()
            GameKitBridge.backgroundEvents!!.playerSwitched.then { switches.add(this) }

            // closing the login screen rejects the login with cancel
            var refusal: String? = null
            GameKitBridge.login(host.top(), false).otherwise { e: Throwable -> refusal = e.message }
            waitFor(host) { host.top() is GameKitFragmentLoginActivity }
            // turned (recreated), the screen keeps the one page it restores
            host.top()!!.recreate()
            host.pump(300)
            assertEquals(1, (host.top() as GameKitFragmentLoginActivity).supportFragmentManager.fragments
                .count { it.id == com.welviza.gamekit.R.id.fragment_content })
            act(host, ":back")
            waitFor(host) { refusal != null }
            assertEquals("Cancel", refusal)
            assertFalse(host.top() is GameKitFragmentLoginActivity)

            var player: Player? = null
            GameKitBridge.login(host.top(), false).then { p: Player -> player = p }
            waitFor(host) { host.top() is GameKitFragmentLoginActivity }

            act(host, ":click gamekit_login_with_email")
            act(host, ":click gamekit_register")
            act(host, ":click button1") // the agreement notice
            act(host, ":type gamekit_input_email new@example.com")
            act(host, ":click gamekit_code_send_text")
            waitFor(host) { GameKitApi.lastCode(server.store(), "new@example.com") != null }
            val code = GameKitApi.lastCode(server.store(), "new@example.com")

            // a wrong code: the error shows and the screen stays for another try
            act(host, ":type gamekit_input_code " + (if (code == "000000") "111111" else "000000"))
            act(host, ":click gamekit_submit")
            waitFor(host) { ShadowToast.getTextOfLatestToast() == "Wrong verification code" }
            assertTrue(host.top() is GameKitFragmentLoginActivity)
            assertNull(player)

            act(host, ":type gamekit_input_code $code")
            // a new email account sets its password before the login completes
            submitCodeAndSetPassword(host, "abc12345")
            waitFor(host) { player != null }
            val email = player!!
            assertEquals("new@example.com", email.email)
            assertEquals(email.playerId, GameKitBridge.gameKitCore!!.currentPlayer!!.playerId)

            // switchAccount with one account in the history: the login screen, whose VK button signs in through VK
            VK.outcome = VK.Outcome.SUCCESS
            VK.account = arrayOf("vk-1", "vk-token-1", "ivan@vk.example")
            player = null
            GameKitBridge.switchAccount().then { p: Player -> player = p }
            waitFor(host) { host.top() is GameKitFragmentLoginActivity }
            act(host, ":click gamekit_login_style_selector_vk")
            waitFor(host) { player != null }
            val vk = player!!
            assertEquals(RevealedPlatform.VK, vk.platform)
            assertEquals(email.playerId, switches.last().oldPlayer.playerId)
            // the new account accepts the terms (a game without play-time limits then prompts nothing more)
            waitFor(host) { host.top()?.javaClass?.simpleName == "GameKitDialogUtilsActivity" }
            act(host, ":click button1")

            // switchAccount after it: the history; logging in with the first account there switches back, once it is
            // activated again (the notice closes)
            server.store().table<GameKitApi.Account>("gamekit.accounts").getValue(email.playerId).active = false
            player = null
            GameKitBridge.switchAccount().then { p: Player -> player = p }
            waitFor(host) { host.top() is GameKitFragmentLoginActivity && host.find("gamekit_history_current") != null }
            act(host, ":click gamekit_history_current")
            act(host, ":click new@example.com")
            act(host, ":click gamekit_submit")
            act(host, ":type gamekit_input_password abc12345")
            act(host, ":click gamekit_submit")
            waitFor(host) { host.find("gamekit_account_activate") != null }
            act(host, ":click gamekit_account_activate")
            waitFor(host) { player != null }
            assertNull(host.find("gamekit_account_activate"))
            assertEquals(email.playerId, player!!.playerId)
            assertEquals(vk.playerId, switches.last().oldPlayer.playerId)
            assertEquals(email.playerId, switches.last().newPlayer.playerId)

            // the game's own VK sign-in, then loginByPlatform with VK's token: the same VK player
            player = null
            ExampleGame.loginByVK().then { p: Player -> player = p }
            waitFor(host) { player != null }
            assertEquals(vk.playerId, player!!.playerId)
            assertEquals(vk.playerId, GameKitBridge.gameKitCore!!.currentPlayer!!.playerId)

            // a new phone signs up with the code the server sent, then sets its password
            player = null
            GameKitBridge.switchAccount().then { p: Player -> player = p }
            waitFor(host) { host.find("gamekit_login_select") != null }
            listOf(":click gamekit_login_select", ":click gamekit_login_with_phone", ":click gamekit_login_code", ":click button1",
                    ":click gamekit_country_code", ":click Algeria", ":type gamekit_input_phone 551234567",
                    ":click gamekit_code_send_text").forEach { act(host, it) }
            waitFor(host) { GameKitApi.lastCode(server.store(), "+213551234567") != null }
            act(host, ":type gamekit_input_code " + GameKitApi.lastCode(server.store(), "+213551234567"))
            submitCodeAndSetPassword(host, "phonepass1")
            waitFor(host) { player != null }
            assertEquals(RevealedPlatform.PHONE, player!!.platform)
            assertEquals(player!!.playerId, switches.last().newPlayer.playerId)
        } finally {
            server.stop()
        }
    }

    private fun act(host: AndroidHost, line: String) {
        host.run(line)
        host.pump(300)
    }

    /** Submits the code typed, then gives the new account's password twice on the set-password screen. */
    private fun submitCodeAndSetPassword(host: AndroidHost, password: String) {
        act(host, ":click gamekit_submit")
        waitFor(host) { host.top()?.javaClass?.simpleName == "GameKitSetPasswordActivity" }
        act(host, ":type gamekit_input_password $password")
        act(host, ":type gamekit_input_password_verify $password")
        act(host, ":click gamekit_submit")
    }

    private fun waitFor(host: AndroidHost, condition: () -> Boolean) = host.waitFor(20_000, condition)
}
