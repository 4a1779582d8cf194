package com.welviza.gamekit.tracking

import com.welviza.gamekit.entities.JSON
import com.welviza.gamekit.entities.emptyJsonElement
import com.welviza.gamekit.mp.getTimestamp
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * An Adjust event kept until its token is known (stored as JSON under "adjust_event_log_…"): a
 * normal event with its parameters or a revenue with price, currency and order.
 */
@Serializable
class AdjustEvent(
    var event: String,
    var type: AdjustEventType = AdjustEventType.NORMAL,
    var params: JsonElement = emptyJsonElement,
) {
    var price: String = ""
    var currency: String = ""
    @SerialName("order_id") var orderId: String = ""
    @SerialName("create_time") var createTime: Int = getTimestamp()
    /** Seconds between the event and its sending, set when it is read back. */
    @SerialName("time_shift") var timeShift: Int = 0

    override fun toString(): String = JSON.stableJSON.encodeToString(serializer(), this)

    companion object {
        /** Reads a stored event and sets how long ago it happened; a broken one has no name. */
        fun computeTimeShift(stored: String): AdjustEvent {
            val event = try {
                JSON.stableJSON.decodeFromString(serializer(), stored)
            } catch (e: Exception) {
                AdjustEvent("")
            }
            event.timeShift = (getTimestamp() - event.createTime).coerceAtLeast(0)
            return event
        }

        /** The event's parameters as the map Adjust takes. */
        fun parse(params: JsonElement): Map<String, Any> =
            (params as? JsonObject)?.mapValues { (_, v) ->
                if (v is JsonPrimitive) (v.content) else v.toString()
            } ?: emptyMap()
    }
}
