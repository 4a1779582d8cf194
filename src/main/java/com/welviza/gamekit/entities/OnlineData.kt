package com.welviza.gamekit.entities

import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.mp.getTimestamp
import kotlinx.serialization.json.JsonElement

/**
 * A role's play session for the online-time events, stored as "online_data" while it runs:
 * recording() starts it, refresh() adds the time since the last record, clear() ends it.
 */
class OnlineData() {
    enum class ComparisonResult { START, CONTINUE, RESTART, END }

    var playerId: String = ""
    var roleID: String = ""
    var serverID: String = ""
    var serverType: GameRole.ServerType = GameRole.ServerType.UNSET
    var level: Int = 0
    var vipLevel: Int = 0
    /** Seconds played in this session. */
    var onlineDuration: Int = 0
    /** When the session was last recorded (seconds). */
    var recordTime: Int = 0

    constructor(playerId: String, role: GameRole) : this() {
        this.playerId = playerId
        roleID = role.roleID
        serverID = role.serverID
        serverType = role.serverType
        level = role.level
        vipLevel = role.vipLevel
    }

    constructor(json: JsonElement) : this() {
        playerId = json.str("player_id")
        roleID = json.str("role_id")
        serverID = json.str("server_id")
        serverType = GameRole.ServerType.values().firstOrNull { it.platform == json.str("server_type") } ?: GameRole.ServerType.UNSET
        level = json.int("level")
        vipLevel = json.int("vip_level")
        onlineDuration = json.int("online_duration")
        recordTime = json.int("record_time")
    }

    fun isInvalid(): Boolean = playerId.isEmpty() || roleID.isEmpty()

    /** How this (current) session relates to the stored [last] one. */
    fun compare(last: OnlineData): ComparisonResult = when {
        isInvalid() -> ComparisonResult.END
        last.isInvalid() -> ComparisonResult.START
        last.playerId == playerId && last.roleID == roleID && last.serverID == serverID -> ComparisonResult.CONTINUE
        else -> ComparisonResult.RESTART
    }

    /** Starts the session now. */
    fun recording() {
        onlineDuration = 0
        recordTime = getTimestamp()
        save()
    }

    /** Adds the time since the last record and keeps the role's current level. */
    fun refresh() {
        val now = getTimestamp()
        if (recordTime > 0 && now > recordTime) onlineDuration += now - recordTime
        recordTime = now
        Globals.currentGameRole?.takeIf { it.roleID == roleID && it.serverID == serverID }?.let {
            level = it.level
            vipLevel = it.vipLevel
        }
        save()
    }

    fun clear() {
        Globals.persistent.set("online_data", "")
    }

    private fun save() {
        Globals.persistent.set("online_data", toString())
    }

    override fun toString(): String = mapOf(
        "player_id" to playerId,
        "role_id" to roleID,
        "server_id" to serverID,
        "server_type" to serverType.platform,
        "level" to level,
        "vip_level" to vipLevel,
        "online_duration" to onlineDuration,
        "record_time" to recordTime,
    ).toJsonElement().toString()
}
