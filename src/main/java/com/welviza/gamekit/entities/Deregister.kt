package com.welviza.gamekit.entities

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A player's account deletion: whether one is applied for (status) and when, whether purchases
 * must be repaid or subscriptions cancelled first, and the deletion page and freezing period.
 */
@Serializable
class Deregister() {
    var status: Boolean = false
    var applyDeregisterTime: String = ""
    var shouldRepay: Boolean = false
    var shouldUnsubscribe: Boolean = false
    var webviewURI: String = ""
    var freezingDays: Int = 15

    constructor(element: JsonElement) : this() {
        // Absent or JSON-null "webview_url" yields an empty string, matching the no-argument
        // default.
        webviewURI = (if (contains(element, "webview_url")) element.jsonObject["webview_url"]?.jsonPrimitive?.contentOrNull else null)?:""
        // A missing, null or non-integer "freezing_days" falls back to 15; a quoted "7" still
        // parses as 7.
        freezingDays = (if (contains(element, "freezing_days")) element.jsonObject["freezing_days"]?.jsonPrimitive?.intOrNull else null)?:15
        status = element.bool("status")
        applyDeregisterTime = element.str("apply_deregister_time")
        shouldRepay = element.bool("should_repay")
        shouldUnsubscribe = element.bool("should_unsubscribe")
    }


}
