/*
 * Holds one device-token subscription record, serialized under snake_case keys, with SDK version,
 * client version and language taken from SdkReleaseInfo and Globals when built. The JsonElement
 * constructor reads each key leniently, falling back to "" or false. equalTo compares all five
 * fields, and toString emits the record as JSON through JSON.stableJSON.
 */
package com.welviza.gamekit.entities

import com.welviza.gamekit.globals.Globals
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

@Serializable
class SubscribeInfo (
    @SerialName("device_token")
    var deviceToken : String,
    @SerialName("is_report_success")
    var isReportSuccess: Boolean = false
) {
    @SerialName("sdk_version")
    var sdkVersion : String = SdkReleaseInfo.version
    @SerialName("client_version")
    var clientVersion: String = Globals.clientInfo.clientVersion
    var language: String = Globals.currentLanguage.lang

    /**
     * Property initializers still read Globals and SdkReleaseInfo first, but every field is then
     * overwritten, so a missing or null key yields "" rather than the current global value.
     */
    constructor(element: JsonElement): this("", false) {
        deviceToken = (if (element.contains("device_token")) element.jsonObject["device_token"]?.jsonPrimitive?.contentOrNull else null) ?: ""
        sdkVersion = (if (element.contains("sdk_version")) element.jsonObject["sdk_version"]?.jsonPrimitive?.contentOrNull else null) ?: ""
        clientVersion = (if (element.contains("client_version")) element.jsonObject["client_version"]?.jsonPrimitive?.contentOrNull else null) ?: ""
        language = (if (element.contains("language")) element.jsonObject["language"]?.jsonPrimitive?.contentOrNull else null) ?: ""
        var reportSuccess: Boolean? = null
        // For example, 1 gives true through intOrNull, 0 gives false, "yes" gives true after
        // uppercasing, and an unrecognised string such as "no" gives false.
        if (element.contains("is_report_success")) {
            val value = element.jsonObject["is_report_success"]
            // Accepts JSON booleans, non-zero numbers and "TRUE"/"YES"/"ON"/"Y" strings
            reportSuccess = value?.jsonPrimitive?.booleanOrNull
                ?: value?.jsonPrimitive?.intOrNull?.let { it != 0 }
                ?: value?.jsonPrimitive?.contentOrNull?.uppercase()?.let {
                    it == "TRUE" || it == "YES" || it == "ON" || it == "Y"
                }
        }
        // A missing key leaves reportSuccess null, which becomes false.
        isReportSuccess = reportSuccess ?: false
    }

    fun equalTo(info: SubscribeInfo): Boolean {
        return this.deviceToken == info.deviceToken
                && this.language == info.language
                && info.sdkVersion == this.sdkVersion
                && info.clientVersion == this.clientVersion
                && this.isReportSuccess == info.isReportSuccess
    }

    override fun toString(): String {
        // Keys appear under their serial names, such as device_token.
        return JSON.stableJSON.encodeToString(serializer(), this)
    }
}
