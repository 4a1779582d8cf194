package com.welviza.gamekit.entities

/** A product as the app store shows it, with its price formatted for the player. */
class StoreProductInfo(
    val productId: String,
    val formattedPrice: String,
    val title: String,
) {
    override fun toString(): String =
        mapOf("product_id" to productId, "formatted_price" to formattedPrice, "title" to title).toJsonElement().toString()
}

/** What the player paid before this order and this order's price (US dollars). */
class PurchasedStatistics(
    val beforePurchasedTotal: Double,
    val currentOrderPrice: Double,
)
