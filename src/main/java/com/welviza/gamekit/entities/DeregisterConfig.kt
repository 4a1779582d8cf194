package com.welviza.gamekit.entities

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class DeregisterConfig() {
    var webviewURI: String = ""
    var freezingDays: Int = 15

    constructor(element: JsonElement) : this() {
        // Absent or JSON-null "webview_url" yields an empty string, matching the no-argument
        // default.
        webviewURI = contains(element, "webview_url").let { if (it) if (contains(element, "webview_url")) element.jsonObject["webview_url"]?.jsonPrimitive?.contentOrNull else null else null }?:""
        // A missing, null or non-integer "freezing_days" falls back to 15; a quoted "7" still
        // parses as 7.
        freezingDays = (if (contains(element, "freezing_days")) (if (contains(element, "freezing_days")) element.jsonObject["freezing_days"]?.jsonPrimitive?.intOrNull else null) else null)?:15
    }


}
