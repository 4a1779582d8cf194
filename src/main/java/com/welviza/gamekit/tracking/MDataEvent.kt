package com.welviza.gamekit.tracking

import com.welviza.gamekit.entities.JSON
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One event for the event collector: who and where it happened (app, player, device, channel,
 * locale), when, and its parameters. toString() is the JSON text that is stored and posted in
 * batches.
 */
@Serializable
class MDataEvent(
    var event: String,
    var params: JsonElement,
) {
    var appid: String = ""
    var uuid: String = ""
    var udid: String = ""
    @SerialName("server_id") var serverId: String = ""
    @SerialName("package") var mdataPackage: String = ""
    var version: String = ""
    var channel: String = ""
    @SerialName("sub_channel") var subChannel: String = ""
    var locale: String = ""
    var browser: String = ""
    var screen: String = ""
    var manufacturer: String = ""
    var lang: String = ""
    @SerialName("time_shift") var timeShift: Float = 0f
    @SerialName("create_time") var createTime: Long = 0
    var status: Map<String, String> = emptyMap()
    @SerialName("user_info") var userInfo: Map<String, String> = emptyMap()
    @SerialName("session_properties") var sessionProperties: Map<String, String> = emptyMap()

    override fun toString(): String = JSON.stableJSON.encodeToString(serializer(), this)
}
