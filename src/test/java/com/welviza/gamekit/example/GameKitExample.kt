package com.welviza.gamekit.example

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.vk.api.sdk.VK
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthCallback
import com.vk.api.sdk.auth.VKScope
import com.welviza.gamekit.android.FutureFusionGameKit
import com.welviza.gamekit.android.entity.PackageSettings
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.entities.AccessTokenVerifiedCredentials
import com.welviza.gamekit.entities.ConsentConfig
import com.welviza.gamekit.entities.Friend
import com.welviza.gamekit.entities.GameKitConfig
import com.welviza.gamekit.entities.Platform
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.entities.ShareContent
import com.welviza.gamekit.entities.SocialPlatform
import com.welviza.gamekit.events.BackgroundEvent
import com.welviza.gamekit.events.EventHub
import com.welviza.gamekit.globals.Language
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.host.AndroidHost
import standin.server.GameKitApi
import standin.server.StandInServer

/**
 * A short game on GameKit, run by `tools/start.sh gamekit`: it starts the stand-in server, gives GameKit
 * the package settings that name it (domain_config, mdata_security_key, order_verification_secret),
 * calls GameKitBridge.init with its application, opens the game's screen and then takes `method arg…`
 * lines on standard input as calls to GameKitBridge (and the host's :screen, :click … commands). It
 * prints each result, a promise's outcome when it settles, and every background event.
 */
@RunWith(RobolectricTestRunner::class)
class GameKitExample {
    @Test
    fun play() {
        val server = StandInServer.start(0)
        try {
            ExampleGame.server = server
            server.routeOutsideHostsHere() // the social hosts GameKit names (graph.facebook.com, api.vk.com) reach the stand-in
            ExampleGame.configure(server)
            // the start's words after `gamekit` set the game's configuration on the server (tools/start.sh gamekit silence_login_allowed=false)
            System.getProperty("standin.gameConfig", "").split(" ").filter { it.contains("=") }.forEach {
                GameKitApi.gameConfig(server.store(), "gamekit_demo").add(it.substringBefore("="), JsonParser.parseString(it.substringAfter("=")))
                println("[game] game configuration: $it")
            }
            val host = ExampleGame.start(GameKitApi.packageSettings(server))
            println("[game] GameKit example: stand-in server ${server.baseUrl()}; type GameKitBridge calls, e.g. logEvent level_up {} 1")
            host.console(System.`in`)
        } finally {
            server.stop()
        }
    }
}

/** The game's own screen; GameKit's screens open over it. */
class GameActivity : Activity() {
    // GameKit's dialogs (AndroidX AlertDialog) open over the game's screen and need an AppCompat theme there
    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar)
        super.onCreate(savedInstanceState)
    }

    // the VK SDK answers the game's own VK sign-in here (ExampleGame.loginByVK); the screen-capture consent's
    // answer goes to GameKit's screen recording (ScreenCastUtil.start)
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ExampleGame.vkLogin?.let { VK.onActivityResult(requestCode, resultCode, data, it) }
        com.welviza.gamekit.android.utils.ScreenCastUtil.onActivityResult(requestCode, resultCode, data)
    }
}

object ExampleGame {
    var server: StandInServer? = null

    /** The events the stand-in server's collector has received so far, oldest first (console: com.welviza.gamekit.example.ExampleGame.collectorEvents). */
    fun collectorEvents(): List<String> = server?.let { s -> GameKitApi.mdataEvents(s.store()).map { it.get("event")?.asString ?: "?" } } ?: emptyList()

    /**
     * The game's settings on its backend (the stand-in server's game configuration, read at init): network
     * checks against the server's own host, and a rewarded-ad unit.
     */
    fun configure(server: StandInServer) {
        val game = GameKitApi.gameConfig(server.store(), "gamekit_demo")
        val target = server.hostAndPort()
        game.add("network_detect", JsonParser.parseString("""{"ping_allowed":true,"traceroute_allowed":true,
            "ping_count":2,"max_hop":5,"ping_targets":["$target"],"traceroute_targets":["$target"]}"""))
        game.addProperty("admob_ad_allowed", true)
        game.add("admob_units", JsonParser.parseString("""{"reward_gems":"standin-unit-reward-gems"}"""))
    }

    /** The customer-support desk has that many unread messages for the player (console: com.welviza.gamekit.example.ExampleGame.supportMessages 3). */
    fun supportMessages(count: Int) {
        val s = server ?: return
        s.store().table<Int>("gamekit.unread")[GameKitBridge.gameKitCore?.currentPlayer?.playerId ?: return] = count
    }

    /** Package settings in, GameKitBridge.init (with the game's consent form settings), background events printed, the game's screen open. */
    fun start(settings: Map<String, String>): AndroidHost {
        val host = PromiseHost()
        settings.forEach { (key, value) -> PackageSettings.put(key, value) }
        GameKitBridge.init(RuntimeEnvironment.getApplication(), false, Language.ENGLISH,
            GameKitConfig(consentConfig = ConsentConfig("1", "example-code", "consent.example.invalid", "GameKit example")))
        GameKitBridge.backgroundEvents?.apply {
            listOf(playerSwitched, playerConnected, shareFinished, tokenRefresh, playbackStarted, playbackFinished,
                fcmTokenReceived).forEach { hub -> (hub as EventHub<BackgroundEvent>).then { println("[event] ${text(this)}") } }
        }
        game = host.start(GameActivity::class.java)
        return host
    }

    /** The game's screen. */
    var game: Activity? = null
    var vkLogin: VKAuthCallback? = null

    /**
     * The game's own VK sign-in through the VK SDK (its stand-in: `:set com.vk.api.sdk.VK.outcome SUCCESS`,
     * `:set com.vk.api.sdk.VK.account [id,token,email]`), then GameKitBridge.loginByPlatform with VK's token
     * (console: com.welviza.gamekit.example.ExampleGame.loginByVK).
     */
    fun loginByVK(): PromiseInterface<Player> {
        val activity = game!!
        val promise = Promise<Player>()
        vkLogin = object : VKAuthCallback {
            override fun onLogin(token: VKAccessToken) {
                GameKitBridge.loginByPlatform(activity, Platform.VK, AccessTokenVerifiedCredentials(token.accessToken)).takeDelegation(promise)
            }

            override fun onLoginFailed(errorCode: Int) {
                promise.reject(Throwable("VK sign-in failed ($errorCode)"))
            }
        }
        VK.login(activity, listOf(VKScope.OFFLINE))
        return promise
    }

    /** The player picked a role: the game tells GameKit (console: com.welviza.gamekit.example.ExampleGame.setRole role-1 server-1). */
    fun setRole(roleId: String, serverId: String) {
        GameKitBridge.currentGameRole = com.welviza.gamekit.entities.GameRole(roleId, serverId)
    }

    /** The player shares from the game (console: com.welviza.gamekit.example.ExampleGame.share FACEBOOK,VK "Play with me" https://example.com/invite). */
    fun share(activity: Activity, platforms: Array<String>, text: String, url: String): PromiseInterface<SocialPlatform> =
        FutureFusionGameKit.share(activity, platforms.map { ShareContent(SocialPlatform.valueOf(it), text = text, url = url) }.toTypedArray())

    /** The game lists the player's friends (console: com.welviza.gamekit.example.ExampleGame.getFriends FACEBOOK fb-token). */
    fun getFriends(platform: String, accessToken: String): PromiseInterface<Array<Friend>> =
        GameKitBridge.gameKitCore!!.getFriends(accessToken, SocialPlatform.valueOf(platform))

    /** A friend of the social account behind a token, as the stand-in's social hosts answer (console: com.welviza.gamekit.example.ExampleGame.addFriend facebook fb-token 1001 "Ann Lee"). */
    fun addFriend(platform: String, accessToken: String, id: String, name: String) =
        GameKitApi.addFriend(server!!.store(), platform, accessToken, id, name)

    /** The server blocks the current player (console: com.welviza.gamekit.example.ExampleGame.blockPlayer). */
    fun blockPlayer() = GameKitApi.blockPlayer(server!!.store(), GameKitBridge.gameKitCore!!.currentPlayer!!.playerId)

    /** KTPlay hands the player a community reward (console: com.welviza.gamekit.example.ExampleGame.ktplayReward msg-1; needs a game with ktplay_allowed). */
    fun ktplayReward(messageId: String) = com.ktplay.open.KTPlay.dispatchReward(com.ktplay.open.KTRewardItem(messageId, "reward", 1))

    fun text(value: Any?): String = when (value) {
        null, is String, is Number, is Boolean, is Enum<*> -> value.toString()
        else -> try {
            value.javaClass.simpleName + " " + Gson().toJson(value)
        } catch (e: Exception) {
            value.toString()
        }
    }
}

/** The host for GameKitBridge: a call that returns a promise prints its outcome when it settles. */
class PromiseHost : AndroidHost(GameKitBridge::class.java) {
    private var promises = 0

    override fun show(result: Any?): String {
        @Suppress("UNCHECKED_CAST")
        val promise = result as? PromiseInterface<Any?> ?: return ExampleGame.text(result)
        val n = ++promises
        // after this call's line is printed
        Handler(Looper.getMainLooper()).post {
            promise.then { value: Any? -> println("[promise #$n] resolved: ${ExampleGame.text(value)}") }
            promise.otherwise { e: Throwable -> println("[promise #$n] rejected: ${e.message ?: e}") }
        }
        return "promise #$n"
    }
}
