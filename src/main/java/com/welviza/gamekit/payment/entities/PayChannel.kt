package com.welviza.gamekit.payment.entities

import com.welviza.gamekit.entities.str
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** A way to pay for a package (a store, or a web channel with its own page). */
@Serializable
class PayChannel(
    var code: String = "",
    var name: String = "",
    @SerialName("icon_url") var iconUrl: String = "",
) {
    val type: PayChannelType get() = PayChannelType.getEnumByValue(code)

    constructor(json: JsonElement) : this(json.str("code"), json.str("name"), json.str("icon_url"))
}
