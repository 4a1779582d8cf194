/*
 * Holds a role's identity (role and server id) plus its display and progress fields. The JSON
 * constructor reads a server answer leniently through the str/int helpers. init copies another
 * role in place, and toString writes the serialized form with defaults.
 */
package com.welviza.gamekit.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** The game's role of the current player on one of its servers. */
@Serializable
class GameRole(
    @SerialName("role_id") var roleID: String,
    @SerialName("server_id") var serverID: String,
) {
    @SerialName("role_name") var roleName: String = ""
    @SerialName("server_name") var serverName: String = ""
    @SerialName("server_type") var serverType: ServerType = ServerType.UNSET
    var level: Int = 0
    @SerialName("vip_level") var vipLevel: Int = 0
    var coins: Int = 0

    /**
     * Missing keys give empty strings and zeros, so a role is still built without role_id or
     * server_id.
     */
    constructor(json: JsonElement) : this(json.str("role_id"), json.str("server_id")) {
        roleName = json.str("role_name")
        serverName = json.str("server_name")
        // Matches on the enum's platform text, and an unknown or missing server_type falls back to
        // UNSET.
        serverType = ServerType.values().firstOrNull { it.platform == json.str("server_type") } ?: ServerType.UNSET
        level = json.int("level")
        vipLevel = json.int("vip_level")
        coins = json.int("coins")
    }

    /** Copies every field of [other] into this role. */
    fun init(other: GameRole) {
        // Updates this instance in place, so references to it already held elsewhere see the new
        // values.
        roleID = other.roleID
        serverID = other.serverID
        roleName = other.roleName
        serverName = other.serverName
        serverType = other.serverType
        level = other.level
        vipLevel = other.vipLevel
        coins = other.coins
    }

    override fun toString(): String = JSON.stableJSON.encodeToString(serializer(), this)

    @Serializable
    enum class ServerType(val platform: String) {
        @SerialName("") UNSET(""),
        @SerialName("official") OFFICIAL("official"),
        @SerialName("test") TEST("test"),
    }
}
