package com.welviza.gamekit.payment.entities

import kotlinx.serialization.Serializable

/** A payment channel's kind; `channel` is its code on the server. */
@Serializable
enum class PayChannelType(val channel: String) {
    GOOGLE("google"),
    QOOAPP("qooapp"),
    ONESTORE("onestore"),
    HUAWEI("huawei"),
    SAMSUNG("samsung"),
    XIAOMI("xiaomi"),
    WEB("web");

    companion object {
        /** Channels the SDK has no store class for are paid on the web. */
        fun getEnumByValue(code: String): PayChannelType = values().firstOrNull { it.channel == code.lowercase() } ?: WEB
    }
}

/** One-time products and subscriptions (RSS). */
@Serializable
enum class PackageType { NORMAL, RSS }

/** When the store purchase is finished (consumed): once verified, or once the game has it. */
enum class PurchaseEvent { VERIFIED, DELIVERED }

/** The store's answer for a purchase. */
@Serializable
enum class PurchaseStatus { UNKNOWN, FAILED, PURCHASED, PENDING, CANCELLED }

/** The steps of a payment, reported to the handler as they happen. */
enum class PaymentEvent {
    PLACE_ORDER_START,
    PLACE_ORDER_SUCCESS,
    PLACE_ORDER_FAILED,
    PURCHASE_START,
    PURCHASE_SUCCESS,
    PURCHASE_FAILED,
    VERIFY_START,
    VERIFY_SUCCESS,
    VERIFY_FAILED,
    DELIVERED,
    FINISHED,
}

/** What the handler tells the player about an order ("_OLD": an earlier unfinished one). */
enum class PaymentProcessToastType {
    PURCHASED_STATUS_PENDING,
    PURCHASED_STATUS_PENDING_OLD,
    ACKNOWLEDGED_FAILED_OLD,
    VERIFY_FAILED_OLD,
    VERIFY_FAILED,
    CONSUME_FAILED_CONNECT_CUSTOMER,
    CONSUME_SUCCESS_CONTINUE,
}
