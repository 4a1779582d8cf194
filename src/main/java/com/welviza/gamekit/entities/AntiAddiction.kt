package com.welviza.gamekit.entities

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * A player's anti-addiction state from the server. Its JSON text (toString) is sent back as
 * "anti_addiction_data" and parsed again by the (json) constructor.
 */
@Serializable
class AntiAddiction() {
    @SerialName("is_social_identified")
    var isSocialIdentified: Boolean = true
    /** Seconds of play left; 0 or less means the limit is reached. */
    @SerialName("left_active_time_duration")
    var leftActiveTimeDuration: Int = 0
    @SerialName("restriction_rule_type")
    var restrictionRuleType: RestrictionRuleType = RestrictionRuleType.NONE
    @SerialName("identify_id")
    var identifyId: String = ""
    @SerialName("launch_time")
    var launchTime: Long = 0
    var age: Int = 0

    constructor(json: JsonElement) : this() {
        isSocialIdentified = json.bool("is_social_identified", true)
        leftActiveTimeDuration = json.int("left_active_time_duration")
        restrictionRuleType = RestrictionRuleType.getEnumByValue(json.str("restriction_rule_type"))
        identifyId = json.str("identify_id")
        launchTime = json.long("launch_time")
        age = json.int("age")
    }

    override fun toString(): String = JSON.stableJSON.encodeToString(serializer(), this)
}

/** Why play time is restricted: the daily time limit or a forbidden time period. */
@Serializable
enum class RestrictionRuleType(val value: String) {
    @SerialName("") NONE(""),
    @SerialName("game_time") GAME_TIME("game_time"),
    @SerialName("forbidden_game_time") FORBIDDEN_GAME_TIME("forbidden_game_time");

    companion object {
        fun getEnumByValue(value: String): RestrictionRuleType = values().firstOrNull { it.value == value } ?: NONE
    }
}

enum class ActionType(val value: String) {
    IMMEDIATELY("immediately"),
    X_MIN_LATER("x_min_later"),
}

enum class InChargeBy(val value: String) {
    SDK("sdk"),
    GAME("game"),
}
