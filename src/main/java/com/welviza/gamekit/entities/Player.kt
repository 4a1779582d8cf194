package com.welviza.gamekit.entities

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A logged-in player, built from the answer of a login (/auth/token, /player/connect,
 * /player/password).
 */
@Serializable
class Player() {
    var playerId: String = ""
    var uuid: String = ""
    var email: String = ""
    var nickname: String = ""
    var platform: RevealedPlatform = RevealedPlatform.DEVICE
    var tokenData: TokenData = TokenData()
    var antiAddiction: AntiAddiction = AntiAddiction()
    var deregister: Deregister? = null
    var promptActivateAccount: Boolean = false
    var promptConnectAccount: Boolean = false
    var promptProtocol: Boolean = false
    var shouldSetPassword: Boolean = false
    var enableResetPassword: Boolean = false

    constructor(json: JsonElement) : this() {
        val r = json.resultOrSelf()
        playerId = r.str("player_id")
        uuid = r.str("uuid")
        email = r.str("email")
        nickname = r.str("nickname")
        platform = RevealedPlatform.getEnumByValue(r.str("platform"))
        tokenData = TokenData(r).also { it.platform = platform }
        r.child("anti_addiction")?.let { antiAddiction = AntiAddiction(it) }
        r.child("deregister")?.let { deregister = Deregister(it) }
        promptActivateAccount = r.bool("prompt_activate_account")
        promptConnectAccount = r.bool("prompt_connect_account")
        promptProtocol = r.bool("prompt_protocol")
        shouldSetPassword = r.bool("should_set_password")
        enableResetPassword = r.bool("enable_reset_password")
    }

    val playerToken: String get() = tokenData.playerToken.token
    val refreshToken: String get() = tokenData.refreshToken.token

    /** The player token is (about to be) expired: time to refresh it with the refresh token. */
    val isExpired: Boolean get() = tokenData.playerToken.isExpired()

    /** Without a player id or a valid refresh token the player can't be refreshed any more. */
    fun isInvalid(): Boolean = playerId.isEmpty() || tokenData.refreshToken.isExpired()

    override fun toString(): String = JSON.stableJSON.encodeToString(serializer(), this)
}
