package com.welviza.gamekit.entities

import kotlinx.serialization.json.JsonElement

/** A friend from a social platform's friend list ({id, name}). */
class Friend(json: JsonElement) {
    val id: String = json.str("id")
    val name: String = json.str("name").ifEmpty {
        listOf(json.str("first_name"), json.str("last_name")).filter { it.isNotEmpty() }.joinToString(" ")
    }
}
