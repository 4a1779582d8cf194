package com.welviza.gamekit.entities

import com.welviza.gamekit.globals.Globals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

/**
 * A community reward to exchange (POST /player/ktplay/activity-exchange). Kept under
 * "ktplay_reward_for_message_id_{messageId}" until the server accepts it.
 */
class RewardExchangeData(
    var messageId: String = "",
    var gameUserId: String = "",
    var serverId: String = Globals.currentGameRole?.serverID ?: "",
    var roleId: String = Globals.currentGameRole?.roleID ?: "",
) {
    /** Reads a stored exchange; an empty or broken one has empty fields. */
    constructor(stored: String) : this("", "", "", "") {
        val json: JsonElement = try { Json.parseToJsonElement(stored) } catch (e: Exception) { emptyJsonElement }
        messageId = json.str("message_id")
        gameUserId = json.str("game_user_id")
        serverId = json.str("server_id")
        roleId = json.str("role_id")
    }

    fun map(): Map<String, String?> = mapOf(
        "message_id" to messageId,
        "game_user_id" to gameUserId,
        "server_id" to serverId,
        "role_id" to roleId,
    )

    override fun toString(): String = map().toJsonElement().toString()
}
