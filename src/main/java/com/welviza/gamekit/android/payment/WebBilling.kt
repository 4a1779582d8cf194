/*
 * The GameKitBilling used for channel types the factory has no class for, relying on the inherited
 * web purchase and channel picker flow. Most store-facing methods either return a new Promise that
 * this class never settles or do nothing. It also overrides promptToast, so the base class's
 * payment toasts never appear for this channel.
 */
package com.welviza.gamekit.android.payment

import com.welviza.gamekit.entities.StoreProductInfo
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.payment.entities.PayOrder
import com.welviza.gamekit.payment.entities.PaymentEvent
import com.welviza.gamekit.payment.entities.PaymentProcessToastType
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface

class WebBilling : GameKitBilling() {

    /**
     * Unlike the base, it does not read startPurchasePromise: each call gets a fresh promise that
     * this class never settles.
     */
    override fun startStorePurchase(order: PayOrder): PromiseInterface<PayOrder> {
        return Promise<PayOrder>()
    }

    override fun finishChannelPurchase() {
    }

    override fun getAppStoreProductInfo(productIdList: List<String>): PromiseInterface<List<StoreProductInfo>> {
        return Promise<List<StoreProductInfo>>()
    }

    override fun promoteUserInteraction(reason: Throwable, order: PayOrder): PromiseInterface<Unit> {
        return Promise<Unit>()
    }

    override fun acknowledgeChannelOrder(order: PayOrder): PromiseInterface<Unit> {
        TODO("Not yet implemented")
    }

    override fun consumeChannelOrder(order: PayOrder): PromiseInterface<Unit> {
        TODO("Not yet implemented")
    }

    override fun onProcessEvent(event: PaymentEvent, order: PayOrder) {
        // The same message is logged for every event, whatever value event holds.
        mdebug("WebBilling -> onProcessEvent -> PLACE_ORDER_START")
    }

    /**
     * Left empty so that no toast type shows anything for this channel.
     */
    override fun promptToast(type: PaymentProcessToastType, order: PayOrder) {
    }

    override fun showAppReview(inApp: Boolean) {
    }

    override fun showAppDetail() {
    }
}
