package com.welviza.gamekit.utils

import com.welviza.gamekit.entities.toJsonElement
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The map as JSON text.
 */
fun Map<String, Any>.mapToJsonStringExtent(): String = this.toJsonElement().toString()

/**
 * A JSON object as a map: strings, booleans and numbers as themselves, objects as maps, arrays as
 * lists; nulls are left out. Anything but an object gives an empty map.
 */
fun JsonElement.toMap(): Map<String, Any> {
    val obj = this as? JsonObject ?: return emptyMap()
    val map = LinkedHashMap<String, Any>()
    for ((key, value) in obj) {
        jsonToAny(value)?.let { map[key] = it }
    }
    return map
}

private fun jsonToAny(element: JsonElement): Any? = when (element) {
    is JsonNull -> null
    is JsonObject -> element.toMap()
    is JsonArray -> element.mapNotNull { jsonToAny(it) }
    is JsonPrimitive -> when {
        element.isString -> element.content
        element.booleanOrNull != null -> element.booleanOrNull
        element.longOrNull != null -> element.longOrNull
        else -> element.doubleOrNull ?: element.content
    }
}
