package com.welviza.gamekit.example

import com.welviza.gamekit.android.activity.GameKitFragmentLoginActivity
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.entities.Player
import org.junit.Assert.assertEquals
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

/** GameKit's login from the example, as a new player on a new device: the login screen, email registration with the code the server sent. */
@RunWith(RobolectricTestRunner::class)
class GameKitLoginTest {

    // in a sandbox of its own, as a fresh process (GameKit's state is process-wide)
    @Test
    @Config(instrumentedPackages = ["com.welviza.gamekit.android.activity"])
    fun newDeviceShowsLoginAndRegistersByEmailCode() {
        val server = StandInServer.start(0)
        try {
            // a game whose players are not logged in silently: a new device gets the login screen
            GameKitApi.gameConfig(server.store(), "gamekit_demo").addProperty("silence_login_allowed", false)
            val host = ExampleGame.start(GameKitApi.packageSettings(server))
            host.pump(500)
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
            act(host, ":click gamekit_submit")
            // a new email account sets its password before the login completes
            waitFor(host) { host.top()?.javaClass?.simpleName == "GameKitSetPasswordActivity" }
            act(host, ":type gamekit_input_password abc12345")
            act(host, ":type gamekit_input_password_verify abc12345")
            act(host, ":click gamekit_submit")
            waitFor(host) { player != null }
            assertEquals("new@example.com", player!!.email)
            assertEquals(player!!.playerId, GameKitBridge.gameKitCore!!.currentPlayer!!.playerId)
        } finally {
            server.stop()
        }
    }

    private fun act(host: AndroidHost, line: String) {
        host.run(line)
        host.pump(300)
    }

    private fun waitFor(host: AndroidHost, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            host.step()
            Thread.sleep(20)
        }
    }
}
