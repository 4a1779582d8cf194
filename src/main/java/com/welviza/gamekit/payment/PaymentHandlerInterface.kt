package com.welviza.gamekit.payment

import com.welviza.gamekit.entities.StoreProductInfo
import com.welviza.gamekit.payment.entities.PayChannel
import com.welviza.gamekit.payment.entities.PayOrder
import com.welviza.gamekit.payment.entities.PaymentEvent
import com.welviza.gamekit.payment.entities.PaymentProcessToastType
import com.welviza.gamekit.utils.PromiseInterface

/**
 * The device side of a payment, which [PaymentService] drives: the channel list, the web or store
 * purchase, its acknowledgement and consumption, and what the player is shown on the way.
 */
interface PaymentHandlerInterface {
    /** Lets the player pick one of [channelList]. */
    fun showChannelListView(channelList: List<PayChannel>): PromiseInterface<PayChannel>

    /** Opens the web payment page [url]; resolves when the player leaves it. */
    fun startWebPurchase(url: String): PromiseInterface<Unit>

    /** Runs the store purchase of [order]; resolves with the order's channel fields and status. */
    fun startStorePurchase(order: PayOrder): PromiseInterface<PayOrder>

    fun promptToast(type: PaymentProcessToastType, order: PayOrder)

    fun acknowledgeChannelOrder(order: PayOrder): PromiseInterface<Unit>

    fun consumeChannelOrder(order: PayOrder): PromiseInterface<Unit>

    fun onProcessEvent(event: PaymentEvent, order: PayOrder)

    /** Asks the player whether to try again after [reason]; resolves to retry, rejects to stop. */
    fun promoteUserInteraction(reason: Throwable, order: PayOrder): PromiseInterface<Unit>

    /** Cleans up the store connection once a purchase is over. */
    fun finishChannelPurchase()

    /** The store's own view of [productIdList]: titles and formatted prices. */
    fun getAppStoreProductInfo(productIdList: List<String>): PromiseInterface<List<StoreProductInfo>>
}
