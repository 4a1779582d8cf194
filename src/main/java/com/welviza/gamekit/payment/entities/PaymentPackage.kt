package com.welviza.gamekit.payment.entities

import com.welviza.gamekit.entities.child
import com.welviza.gamekit.entities.double
import com.welviza.gamekit.entities.str
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/** A product of the game's shop, with its price and the channels it can be paid with. */
@Serializable
class PaymentPackage(
    @SerialName("product_id") var productId: String,
) {
    var title: String = ""
    var type: PackageType = PackageType.NORMAL
    @SerialName("pay_price") var payPrice: Double = 0.0
    @SerialName("pay_currency") var payCurrency: String = ""
    @SerialName("extension_param") var extensionParam: String = ""
    /** The channel the order is paid with, picked by PaymentService. */
    var channel: PayChannel = PayChannel()
    var channels: List<PayChannel> = emptyList()

    constructor(json: JsonElement) : this(json.str("product_id")) {
        title = json.str("title")
        type = if (json.str("type").equals("rss", true)) PackageType.RSS else PackageType.NORMAL
        payPrice = json.double("pay_price")
        payCurrency = json.str("pay_currency")
        channels = (json.child("channels") as? JsonArray)?.map { PayChannel(it) } ?: emptyList()
    }
}

/** The shop of the game: its packages (GET /payment/packages). */
class PackageSet(json: JsonElement) {
    val packages: List<PaymentPackage> =
        (json.child("result")?.let { it.child("packages") ?: it } as? JsonArray)?.map { PaymentPackage(it) } ?: emptyList()

    fun find(productId: String): PaymentPackage? = packages.firstOrNull { it.productId == productId }

    override fun toString(): String = packages.joinToString(prefix = "[", postfix = "]") { "${it.productId}:${it.payPrice}${it.payCurrency}" }
}
