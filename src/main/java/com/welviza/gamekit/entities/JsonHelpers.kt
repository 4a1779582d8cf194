package com.welviza.gamekit.entities

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The JSON settings shared by the entities: unknown keys from the server are skipped and defaults
 * are written, so stored values read back the same.
 */
object JSON {
    val stableJSON: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
        coerceInputValues = true
    }
}

val emptyJsonElement: JsonElement = JsonObject(emptyMap())

/** True when this is an object holding [key] with a non-null value. */
fun JsonElement.contains(key: String): Boolean =
    this is JsonObject && this[key].let { it != null && it !is JsonNull }

@JvmName("containsKey")
fun contains(element: JsonElement, key: String): Boolean = element.contains(key)

/** The text of a primitive ("" for null); objects and arrays give their JSON text. */
fun JsonElement.content(): String = when (this) {
    is JsonNull -> ""
    is JsonPrimitive -> contentOrNull ?: ""
    else -> toString()
}

fun Map<String, Any?>.toJsonElement(): JsonElement = JsonObject(mapValues { anyToJsonElement(it.value) })

@Suppress("UNCHECKED_CAST")
internal fun anyToJsonElement(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is Boolean -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is String -> JsonPrimitive(value)
    is Enum<*> -> JsonPrimitive(value.name)
    is Map<*, *> -> (value as Map<String, Any?>).toJsonElement()
    is Array<*> -> JsonArray(value.map { anyToJsonElement(it) })
    is Iterable<*> -> JsonArray(value.map { anyToJsonElement(it) })
    else -> JsonPrimitive(value.toString())
}

/** The server wraps most answers as {"result": …}; entities read inside it when present. */
internal fun JsonElement.resultOrSelf(): JsonElement =
    if (this is JsonObject && this["result"] is JsonObject) this["result"]!! else this

internal fun JsonElement.child(key: String): JsonElement? =
    if (contains(key)) (this as JsonObject)[key] else null

internal fun JsonElement.str(key: String, default: String = ""): String =
    child(key)?.content() ?: default

internal fun JsonElement.int(key: String, default: Int = 0): Int =
    (child(key) as? JsonPrimitive)?.let { it.intOrNull ?: it.doubleOrNull?.toInt() } ?: default

internal fun JsonElement.long(key: String, default: Long = 0): Long =
    (child(key) as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() } ?: default

internal fun JsonElement.double(key: String, default: Double = 0.0): Double =
    (child(key) as? JsonPrimitive)?.doubleOrNull ?: default

/** Accepts JSON booleans, non-zero numbers and "true"/"yes"/"on"/"y". */
internal fun JsonElement.bool(key: String, default: Boolean = false): Boolean =
    (child(key) as? JsonPrimitive)?.let { p ->
        p.booleanOrNull ?: p.intOrNull?.let { it != 0 }
        ?: p.contentOrNull?.uppercase()?.let { it == "TRUE" || it == "YES" || it == "ON" || it == "Y" }
    } ?: default

internal fun JsonElement.strList(key: String): List<String> =
    (child(key) as? JsonArray)?.map { it.content() } ?: emptyList()
