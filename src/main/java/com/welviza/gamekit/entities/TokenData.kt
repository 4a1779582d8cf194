package com.welviza.gamekit.entities

import com.welviza.gamekit.globals.Globals
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The tokens of a login: the player token sent with every request and the refresh token that logs
 * in again silently. Stored as "token_data" after every login and read back as [last].
 */
@Serializable
class TokenData(
    var playerToken: PlayerToken = PlayerToken(),
    var refreshToken: PlayerToken = PlayerToken(),
    var platform: RevealedPlatform = RevealedPlatform.DEVICE,
) {
    /** Reads the "player_token"/"refresh_token" objects ({token, exp}) of a login answer. */
    constructor(json: JsonElement) : this() {
        playerToken = token(json.child("player_token"))
        refreshToken = token(json.child("refresh_token"))
        platform = RevealedPlatform.getEnumByValue(json.str("platform"))
    }

    override fun toString(): String = JSON.stableJSON.encodeToString(serializer(), this)

    companion object {
        private fun token(element: JsonElement?): PlayerToken = when {
            element == null -> PlayerToken()
            element is kotlinx.serialization.json.JsonPrimitive -> PlayerToken(element.content())
            else -> PlayerToken(element.str("token"), element.int("exp"))
        }

        /** The stored tokens of the last login; empty (so expired) when none is stored. */
        val last: TokenData
            get() {
                val stored = Globals.persistent.get("token_data")
                if (stored.isEmpty()) return TokenData()
                return try {
                    JSON.stableJSON.decodeFromString(serializer(), stored)
                } catch (e: Exception) {
                    TokenData()
                }
            }
    }
}
