package com.welviza.gamekit.entities

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/** The remote anti-addiction settings (the "anti_addiction" part of the game configuration). */
class AntiAddictionConfig() {
    var isAvailable: Boolean = false
    /** Seconds before the limit at which the player is warned. */
    var preForceNotice: Int = 0
    var identifiedUserRules: List<IdentifiedUserRule> = emptyList()

    constructor(json: JsonElement) : this() {
        isAvailable = json.bool("is_available")
        preForceNotice = json.int("pre_force_notice")
        identifiedUserRules = (json.child("identified_user_rules") as? JsonArray)?.map { IdentifiedUserRule(it) } ?: emptyList()
    }

    /** The rule for identified players of this age, if one covers it. */
    fun getIdentifiedUserRuleByAge(age: Int): IdentifiedUserRule? =
        identifiedUserRules.firstOrNull { age >= it.minAge && (it.maxAge <= 0 || age < it.maxAge) }

    class IdentifiedUserRule(json: JsonElement) {
        val minAge: Int = json.int("min_age")
        val maxAge: Int = json.int("max_age")
    }
}
