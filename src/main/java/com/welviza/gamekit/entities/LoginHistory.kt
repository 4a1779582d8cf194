/*
 * Strings default to empty and platform to DEVICE. The JSON constructor reads each key with the
 * str helper, so a missing key gives an empty string, and it maps the platform text through
 * RevealedPlatform.getEnumByValue.
 */
package com.welviza.gamekit.entities

import kotlinx.serialization.json.JsonElement

/** An account this device has logged in with (GET /device/{deviceId}/history-accounts). */
class LoginHistory() {
    var playerId: String = ""
    var uuid: String = ""
    var nickname: String = ""
    var platform: RevealedPlatform = RevealedPlatform.DEVICE

    constructor(json: JsonElement) : this() {
        playerId = json.str("player_id")
        uuid = json.str("uuid")
        nickname = json.str("nickname")
        platform = RevealedPlatform.getEnumByValue(json.str("platform"))
    }
}
