package com.welviza.gamekit.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * The game's keys for outside services (GET /game/{gameCode}/third-party-tokens): Adjust event
 * tokens by event name and AdMob ad units by ad name.
 */
class ThirdPartyTokens(element: JsonElement) {
    val adjust: Map<String, String>
    val admob: Map<String, String>?

    init {
        val json = element.resultOrSelf()
        adjust = (json.child("adjust") as? JsonObject)?.mapValues { it.value.content() } ?: emptyMap()
        admob = (json.child("admob") as? JsonObject)?.mapValues { it.value.content() }
    }
}
