/*
 * Models a payment order both as the game's server returns it and as it is kept on the device. The
 * JSON constructor reads the server's fields from json.resultOrSelf() and builds the order's
 * package from them. toString and fromString convert the whole object through JSON.stableJSON,
 * including the store fields the server constructor leaves at their defaults. PurchaseResult wraps
 * a delivered order and exposes its ids.
 */
package com.welviza.gamekit.payment.entities

import com.welviza.gamekit.entities.JSON
import com.welviza.gamekit.entities.double
import com.welviza.gamekit.entities.resultOrSelf
import com.welviza.gamekit.entities.str
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * An order of the game's server and what the store tells about its purchase. Unfinished orders
 * are kept as this JSON text (toString) until they are delivered.
 */
@Serializable
class PayOrder(
    @SerialName("order_id") var orderId: String = "",
) {
    /**
     * Properties in the class body are serialized just like the constructor one, and each has a
     * default, so stored text that lacks a key still decodes.
     */
    @SerialName("product_id") var productId: String = ""
    /** The page of a web channel's payment. */
    @SerialName("pay_url") var payUrl: String = ""
    var status: String = ""
    @SerialName("create_time") var createTime: String = ""
    @SerialName("payment_package") var paymentPackage: PaymentPackage = PaymentPackage("")
    @SerialName("channel_token") var channelToken: String = ""
    @SerialName("old_order_id") var oldOrderId: String = ""
    @SerialName("channel_order_id") var channelOrderId: String = ""
    @SerialName("channel_signature") var channelSignature: String = ""
    @SerialName("channel_purchase_time") var channelPurchaseTime: String = ""
    @SerialName("original_json") var originalJson: String = ""
    var message: String = ""
    @SerialName("local_country_code") var localCountryCode: String = ""
    @SerialName("local_currency") var localCurrency: String = ""
    @SerialName("local_price") var localPrice: Double = 0.0
    @SerialName("channel_is_old_order") var channelIsOldOrder: Boolean = false
    @SerialName("channel_is_acknowledged") var channelIsAcknowledged: Boolean = false
    @SerialName("channel_purchase_status") var channelPurchaseStatus: PurchaseStatus = PurchaseStatus.UNKNOWN

    /** An order as the server lists or places it. */
    constructor(json: JsonElement) : this() {
        // All fields below are read from o, not from json directly.
        val o = json.resultOrSelf()
        orderId = o.str("order_id")
        productId = o.str("product_id")
        payUrl = o.str("pay_url")
        status = o.str("status")
        createTime = o.str("create_time")
        // Uses the productId set a few lines above, so the package shares the order's id. The
        // channel carries only its code. Its type resolves through PayChannelType.getEnumByValue,
        // so "Google" maps to GOOGLE and an unknown code maps to WEB.
        paymentPackage = PaymentPackage(productId).also {
            it.payPrice = o.double("pay_price")
            it.payCurrency = o.str("pay_currency")
            it.channel = PayChannel(o.str("channel_code"))
        }
    }

    /**
     * This text is the stored form that fromString reads back.
     */
    override fun toString(): String = JSON.stableJSON.encodeToString(serializer(), this)

    companion object {
        // Returns null on any decoding exception, such as text that is not a PayOrder, so callers
        // must handle null.
        fun fromString(stored: String): PayOrder? =
            try { JSON.stableJSON.decodeFromString(serializer(), stored) } catch (e: Exception) { null }
    }
}

/** A finished purchase: the delivered order. */
class PurchaseResult(val order: PayOrder) {
    /**
     * These getters read through to order, so later changes to the order show here.
     */
    val orderId: String get() = order.orderId
    val productId: String get() = order.productId

    override fun toString(): String = "PurchaseResult(orderId=$orderId, productId=$productId)"
}
