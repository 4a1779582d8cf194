package com.welviza.gamekit.entities

import kotlinx.serialization.json.JsonElement

/** A platform and the account of it connected to the player (empty uuid: not connected). */
class PlatformConnectionInfo(
    var uuid: String,
    var nickname: String,
    val platform: RevealedPlatform,
) {
    constructor(json: JsonElement) : this(
        json.str("uuid"), json.str("nickname"), RevealedPlatform.getEnumByValue(json.str("platform"))
    )
}
