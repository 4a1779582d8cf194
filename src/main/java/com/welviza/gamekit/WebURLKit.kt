package com.welviza.gamekit

import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.mp.urlEncode

/**
 * Addresses of the kit's web pages (customer support, account, password, account deletion), from
 * the hosts and paths of EnvironmentVariables. Every path ends in "?", and the query names the
 * game, the language, the device and, when logged in, the player.
 */
object WebURLKit {
    private val env get() = Globals.environmentVariables

    private fun query(): String {
        val clientInfo = Globals.clientInfo
        return mapOf(
            "game_code" to clientInfo.gameCode,
            "lang" to Globals.currentLanguage.lang,
            "device_id" to clientInfo.deviceId,
            "player_id" to Globals.currentPlayerId,
            "player_token" to (Globals.currentPlayer?.playerToken ?: ""),
        ).entries.joinToString("&") { "${it.key}=${urlEncode(it.value)}" }
    }

    private fun url(host: String, path: String) = "https://$host$path${query()}"

    fun getCustomerServiceUrl(): String = url(env.customerHost, env.customerSupport)

    fun getAccountInfoUrl(): String = url(env.playerHost, env.userCenter)

    fun getAccountDeletionUrl(): String = url(env.webPageHost, env.webPagePath)

    val forgotPasswordUrl: String
        get() = url(env.playerHost, env.forgotPassword)
}
