package com.welviza.gamekit.utils

import com.welviza.gamekit.entities.toJsonElement
import com.welviza.gamekit.globals.Globals
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Push notifications received before a game role is set, kept in persistent storage (as a JSON
 * array under "remote_notifications") until they are reported.
 */
object RemoteNotifications {
    private const val KEY = "remote_notifications"

    fun readNotifications(): List<Map<String, Any>>? {
        val stored = Globals.persistent.get(KEY)
        if (stored.isEmpty()) return null
        return try {
            (Json.parseToJsonElement(stored) as? JsonArray)?.mapNotNull { (it as? JsonObject)?.toMap() }
        } catch (e: Throwable) {
            null
        }
    }

    fun writeNotifications(params: Map<String, Any>) {
        val list = (readNotifications() ?: emptyList()) + params
        Globals.persistent.set(KEY, JsonArray(list.map { it.toJsonElement() }).toString())
    }

    fun clearNotifications() {
        Globals.persistent.remove(KEY)
    }
}
