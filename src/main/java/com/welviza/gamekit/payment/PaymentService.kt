/*
 * Runs a purchase from package lookup through the order, web or store payment, server
 * verification, delivery polling and consumption of the store purchase. Each step returns a
 * Promise. Nested then/otherwise chains forward every failure to the one outer promise the caller
 * holds, and sub-flows are joined to it with takeDelegation. A store order is written to
 * engine.paymentOrderStorage before verification. It is removed only after it is consumed or
 * refused by the server, which lets runUncompletedCachedOrderDealProcess retry it later. The
 * engine's payment handler does the device work and hears of each stage through onProcessEvent and
 * promptToast.
 */
package com.welviza.gamekit.payment

import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.entities.ExchangeRate
import com.welviza.gamekit.entities.PurchasedStatistics
import com.welviza.gamekit.entities.child
import com.welviza.gamekit.entities.double
import com.welviza.gamekit.entities.resultOrSelf
import com.welviza.gamekit.entities.str
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.http.HttpMethod
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.manager.UdpBaseService
import com.welviza.gamekit.payment.entities.PackageSet
import com.welviza.gamekit.payment.entities.PayChannel
import com.welviza.gamekit.payment.entities.PayChannelType
import com.welviza.gamekit.payment.entities.PayOrder
import com.welviza.gamekit.payment.entities.PaymentEvent
import com.welviza.gamekit.payment.entities.PaymentPackage
import com.welviza.gamekit.payment.entities.PaymentProcessToastType
import com.welviza.gamekit.payment.entities.PurchaseEvent
import com.welviza.gamekit.payment.entities.PurchaseResult
import com.welviza.gamekit.payment.entities.PurchaseStatus
import com.welviza.gamekit.payment.entities.VerifyStatus
import com.welviza.gamekit.payment.exceptions.CheckDeliveryResultFailReason
import com.welviza.gamekit.payment.exceptions.OperationCancelReason
import com.welviza.gamekit.payment.exceptions.VerifyOrderFailReason
import com.welviza.gamekit.tracking.GAAnalytics
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface
import kotlinx.serialization.json.JsonArray
import java.security.MessageDigest

/**
 * The game's payments on the /payment/ paths: packages, placing an order, the purchase through the
 * engine's payment handler, verifying it on the server, waiting for the delivery and finishing
 * the store's purchase. An order stays cached in the engine's paymentOrderStorage from the moment
 * the store has it paid until it is delivered and finished, so an interrupted one is completed by
 * [runUncompletedCachedOrderDealProcess] on the next start.
 */
class PaymentService(engine: GameKitEngineInterface) : UdpBaseService(engine) {
    /**
     * A getter, so each use reads Globals.environmentVariables afresh.
     */
    private val env get() = Globals.environmentVariables
    /**
     * Also read from the engine on every use, rather than captured at construction.
     */
    private val handler: PaymentHandlerInterface get() = engine.paymentHandler
    /**
     * The last package list fetched successfully. Null until then. purchase reuses it instead of
     * asking the server again, so it stays as it is until the next getPackages.
     */
    private var packageSet: PackageSet? = null

    fun getPackages(): PromiseInterface<PackageSet> {
        // Started alongside the package request and not awaited. Its failure is only logged, so it
        // never fails getPackages.
        fetchExchangeRate()
        return requestApi(env.payApiPackageList, roleParams(), HttpMethod.GET).then { json ->
            PackageSet(json).also { packageSet = it }
        }
    }

    fun getHistoryOrders(): PromiseInterface<Array<PayOrder>> =
        requestApi(env.payApiHistoryOrders, roleParams(), HttpMethod.GET).then { json ->
            val list = json.child("result").let { (it as? JsonArray) ?: (it?.child("orders") as? JsonArray) }
            // Any other shape gives an empty array rather than a rejection.
            list?.map { PayOrder(it) }?.toTypedArray() ?: emptyArray()
        }

    fun fetchPurchasedStatistics(orderId: String, channelCode: String): PromiseInterface<PurchasedStatistics> =
        requestApi(env.payApiOrderUSDCost, mapOf("order_id" to orderId, "channel_code" to channelCode), HttpMethod.GET)
            .then { json ->
                val r = json.resultOrSelf()
                // Both values are read from the unwrapped result object. The prices are in US
                // dollars, as PurchasedStatistics describes.
                PurchasedStatistics(r.double("before_purchased_total"), r.double("current_order_price"))
            }

    private fun fetchExchangeRate() {
        requestApi(env.payExchangeRate, mapOf("" to ""), HttpMethod.GET)
            .then { Globals.exchangeRate = ExchangeRate(it) }
            .otherwise { merror("[payment] exchange rate: ${it.message}") }
    }

    /**
     * Buys [paymentPackage] for the current role: the server's package, a channel (the player picks
     * when there are several), the order, the purchase, then verification and delivery.
     */
    fun purchase(paymentPackage: PaymentPackage, finishEvent: PurchaseEvent): PromiseInterface<PurchaseResult> {
        val role = Globals.currentGameRole
        // The preconditions are checked before anything is logged or requested. Failing either
        // returns an already rejected promise.
        if (Globals.currentPlayer == null) return Promise.rejectedPromise(Throwable("User hasn't login"))
        if (role == null || role.roleID.isEmpty()) return Promise.rejectedPromise(Throwable("currentGameRole is null"))

        val result = Promise<PurchaseResult>()
        // "pay_start" is logged only once both preconditions pass.
        GAAnalytics.INSTANCE.logPay("pay_start", paymentPackage)
        // The cached set is reused when present. Otherwise the packages are fetched, which also
        // refreshes the exchange rate.
        val packages = packageSet?.let { Promise.resolvedPromise(it) } ?: getPackages()
        packages.then { set ->
            val pkg = set.find(paymentPackage.productId)
            if (pkg == null) {
                result.reject(Throwable("product ${paymentPackage.productId} not found"))
                return@then
            }
            // From here on, the server's package object is used. It takes the caller's
            // extensionParam, which placeOrder then sends.
            pkg.extensionParam = paymentPackage.extensionParam
            chooseChannel(pkg).then { channel ->
                pkg.channel = channel
                placeOrder(pkg).then { order ->
                    val purchase = if (channel.type == PayChannelType.WEB || order.payUrl.isNotEmpty())
                        webPurchase(order) else storePurchase(order, finishEvent, true)
                    purchase.takeDelegation(result)
                    Unit
                }.otherwise { result.reject(it) }
                Unit
            }.otherwise { result.reject(it) }
            Unit
        }.otherwise { result.reject(it) }
        // Logs the outcome for analytics. Success reports the order's package; failure reports the
        // caller's package with the error message, or "failed" if there is none.
        result.then { GAAnalytics.INSTANCE.logPay("pay_result", it.order.paymentPackage, "success") }
            .otherwise { GAAnalytics.INSTANCE.logPay("pay_result", paymentPackage, it.message ?: "failed") }
        return result
    }

    private fun chooseChannel(pkg: PaymentPackage): PromiseInterface<PayChannel> {
        // No channel left after filtering gives a PayChannel built from the "store_code" package
        // setting. Exactly one channel is used without asking. Two or more let the player pick.
        val channels = engine.checkAndFilterChannels(pkg.channels)
        return when {
            channels.isEmpty() -> Promise.resolvedPromise(PayChannel(Globals.packageSetting.get("store_code")))
            channels.size == 1 -> Promise.resolvedPromise(channels.first())
            else -> handler.showChannelListView(channels)
        }
    }

    private fun placeOrder(pkg: PaymentPackage): PromiseInterface<PayOrder> {
        // Built before the request, so PLACE_ORDER_FAILED still carries the product and package.
        val pending = PayOrder().also { it.productId = pkg.productId; it.paymentPackage = pkg }
        handler.onProcessEvent(PaymentEvent.PLACE_ORDER_START, pending)
        val promise = Promise<PayOrder>()
        requestApi(env.payApiPlaceOrder, roleParams() + mapOf(
            "product_id" to pkg.productId,
            "channel_code" to pkg.channel.code,
            "platform" to env.payApiPlatformParam,
            "extension_param" to pkg.extensionParam,
        )).then { json ->
            val order = PayOrder(json)
            // The order built from the answer is given the product id and package. verify,
            // delivery and the revenue log read them from the order.
            order.productId = pkg.productId
            order.paymentPackage = pkg
            handler.onProcessEvent(PaymentEvent.PLACE_ORDER_SUCCESS, order)
            promise.resolve(order)
        }.otherwise {
            handler.onProcessEvent(PaymentEvent.PLACE_ORDER_FAILED, pending)
            promise.reject(it)
        }
        return promise
    }

    /** A web channel: the player pays on its page, then the server tells whether it is delivered. */
    private fun webPurchase(order: PayOrder): PromiseInterface<PurchaseResult> {
        val promise = Promise<PurchaseResult>()
        handler.onProcessEvent(PaymentEvent.PURCHASE_START, order)
        handler.startWebPurchase(order.payUrl).then {
            checkDelivery(order).then {
                handler.onProcessEvent(PaymentEvent.DELIVERED, order)
                promise.resolve(PurchaseResult(order))
            }.otherwise { promise.reject(it) }
        }.otherwise { promise.reject(it) }
        return promise
    }

    /**
     * A store purchase. When the store still holds an earlier unfinished purchase of the product,
     * that one is completed first and, once finished, the new purchase starts ([retryOld]).
     */
    private fun storePurchase(order: PayOrder, finishEvent: PurchaseEvent, retryOld: Boolean): PromiseInterface<PurchaseResult> {
        val promise = Promise<PurchaseResult>()
        handler.onProcessEvent(PaymentEvent.PURCHASE_START, order)
        handler.startStorePurchase(order).then { paid ->
            when (paid.channelPurchaseStatus) {
                PurchaseStatus.PURCHASED -> {
                    handler.onProcessEvent(PaymentEvent.PURCHASE_SUCCESS, paid)
                    // The store returned an earlier unfinished purchase of this product instead of
                    // a new one. That purchase is completed as an old order with the DELIVERED
                    // order of steps.
                    if (paid.channelIsOldOrder) {
                        val old = oldOrderOf(paid)
                        completeOrder(old, PurchaseEvent.DELIVERED, true).then {
                            handler.promptToast(PaymentProcessToastType.CONSUME_SUCCESS_CONTINUE, old)
                            // With retryOld true, the new purchase is started again with retryOld
                            // false. If the store hands back an old order again, that one is
                            // completed and the purchase rejects, with no further attempt.
                            if (retryOld) storePurchase(order, finishEvent, false).takeDelegation(promise)
                            else promise.reject(Throwable("an earlier purchase of ${order.productId} was completed"))
                            Unit
                        }.otherwise { promise.reject(it) }
                    } else {
                        completeOrder(paid, finishEvent, false).takeDelegation(promise)
                    }
                }
                PurchaseStatus.PENDING -> {
                    // Cached so that a later run of runUncompletedCachedOrderDealProcess can
                    // complete it once paid. The store purchase is finished and the caller gets a
                    // rejection.
                    cacheOrder(paid)
                    handler.promptToast(
                        if (paid.channelIsOldOrder) PaymentProcessToastType.PURCHASED_STATUS_PENDING_OLD
                        else PaymentProcessToastType.PURCHASED_STATUS_PENDING, paid
                    )
                    finish(paid, false)
                    promise.reject(Throwable("The purchase is pending"))
                }
                PurchaseStatus.CANCELLED -> {
                    handler.onProcessEvent(PaymentEvent.PURCHASE_FAILED, paid)
                    finish(paid, false)
                    // OperationCancelReason separates a player's cancel from other failures.
                    promise.reject(OperationCancelReason("The purchase was cancelled"))
                }
                else -> {
                    handler.onProcessEvent(PaymentEvent.PURCHASE_FAILED, paid)
                    finish(paid, false)
                    // Uses the store's message when it has one.
                    promise.reject(Throwable(paid.message.ifEmpty { "The purchase failed" }))
                }
            }
            Unit
        }.otherwise {
            handler.onProcessEvent(PaymentEvent.PURCHASE_FAILED, order)
            finish(order, false)
            promise.reject(it)
        }
        return promise
    }

    /** The earlier order of a purchase the store still holds ("price|currency|orderId"). */
    private fun oldOrderOf(paid: PayOrder): PayOrder {
        // The toString/fromString round trip yields a separate copy, so changing orderId leaves
        // paid as it is. If parsing fails, paid itself is used and changed.
        val old = PayOrder.fromString(paid.toString()) ?: paid
        // Takes the text after the last '|': "0.99|USD|A1" gives "A1", and a value without '|' is
        // kept whole.
        old.orderId = paid.oldOrderId.substringAfterLast("|")
        return old
    }

    /**
     * Verifies a paid order on the server, acknowledges it, waits until the game has it and then
     * finishes (consumes) it. It stays cached until finished; an old order ([isOld]) reports with
     * the "_OLD" prompts.
     */
    private fun completeOrder(order: PayOrder, finishEvent: PurchaseEvent, isOld: Boolean): PromiseInterface<PurchaseResult> {
        val promise = Promise<PurchaseResult>()
        // Cached before any network step, so an interruption at any later point leaves the order
        // for the next start. The key is the order id, so caching again overwrites.
        cacheOrder(order)
        verifyWithRetry(order).then { status ->
            if (status != VerifyStatus.SUCCESS) {
                handler.onProcessEvent(PaymentEvent.VERIFY_FAILED, order)
                handler.promptToast(if (isOld) PaymentProcessToastType.VERIFY_FAILED_OLD else PaymentProcessToastType.VERIFY_FAILED, order)
                // A refused order is dropped from the cache, so it is not retried on the next
                // start.
                removeCachedOrder(order)
                finish(order, false)
                promise.reject(VerifyOrderFailReason("Order ${order.orderId} verification failed"))
                return@then
            }
            handler.onProcessEvent(PaymentEvent.VERIFY_SUCCESS, order)
            acknowledge(order).then {
                // With VERIFIED, the store purchase is consumed right after acknowledgement,
                // before the delivery check. With any other event, such as DELIVERED for old and
                // cached orders, consumption waits until delivery is confirmed.
                val consumeFirst = finishEvent == PurchaseEvent.VERIFIED
                val consumed = if (consumeFirst) handler.consumeChannelOrder(order) else Promise.resolvedPromise(Unit)
                consumed.then {
                    checkDeliveryWithRetry(order).then {
                        handler.onProcessEvent(PaymentEvent.DELIVERED, order)
                        val finished = if (consumeFirst) Promise.resolvedPromise(Unit) else handler.consumeChannelOrder(order)
                        finished.then {
                            // The cache entry is removed only here, after delivery and consumption
                            // have both succeeded.
                            removeCachedOrder(order)
                            finish(order, true)
                            // Revenue is logged with the package's pay price and currency, after
                            // the FINISHED event.
                            Globals.trackingKit.logRevenue(
                                order.paymentPackage.payPrice.toString(), order.paymentPackage.payCurrency,
                                order.orderId, order.paymentPackage.channel.type
                            )
                            promise.resolve(PurchaseResult(order))
                        }.otherwise {
                            // Consumption failed after delivery: the order stays cached, and the
                            // player is prompted to contact support.
                            handler.promptToast(PaymentProcessToastType.CONSUME_FAILED_CONNECT_CUSTOMER, order)
                            finish(order, false)
                            promise.reject(it)
                        }
                        Unit
                    }.otherwise { finish(order, false); promise.reject(it) }
                    Unit
                }.otherwise {
                    handler.promptToast(PaymentProcessToastType.CONSUME_FAILED_CONNECT_CUSTOMER, order)
                    finish(order, false)
                    promise.reject(it)
                }
                Unit
            }.otherwise {
                // Only old orders get a toast for a failed acknowledgement. Either way, the order
                // stays cached.
                if (isOld) handler.promptToast(PaymentProcessToastType.ACKNOWLEDGED_FAILED_OLD, order)
                finish(order, false)
                promise.reject(it)
            }
            Unit
        }.otherwise { finish(order, false); promise.reject(it) }
        return promise
    }

    private fun finish(order: PayOrder, delivered: Boolean) {
        // FINISHED is sent only for a delivered order, but the store connection is always cleaned
        // up.
        if (delivered) handler.onProcessEvent(PaymentEvent.FINISHED, order)
        handler.finishChannelPurchase()
    }

    private fun acknowledge(order: PayOrder): PromiseInterface<Unit> =
        if (order.channelIsAcknowledged) Promise.resolvedPromise(Unit) else handler.acknowledgeChannelOrder(order)

    /** Verifies; a failure the server calls retryable asks the player whether to try again. */
    private fun verifyWithRetry(order: PayOrder): PromiseInterface<VerifyStatus> {
        val promise = Promise<VerifyStatus>()
        handler.onProcessEvent(PaymentEvent.VERIFY_START, order)
        // Asks the player. Accepting starts a fresh verifyWithRetry, which sends VERIFY_START
        // again, and its outcome settles this same promise. Declining rejects. The number of
        // rounds is bounded only by the player.
        val retry = { reason: Throwable ->
            handler.promoteUserInteraction(VerifyOrderFailReason(reason.message ?: ""), order)
                .then { verifyWithRetry(order).takeDelegation(promise); Unit }
                .otherwise { promise.reject(VerifyOrderFailReason("Order ${order.orderId} is not verified")) }
            Unit
        }
        doVerifyOrder(order).then { status ->
            if (status == VerifyStatus.COULD_RETRY) retry(Throwable("verify: retry")) else promise.resolve(status)
        }.otherwise { retry(it) }
        return promise
    }

    private fun checkDeliveryWithRetry(order: PayOrder): PromiseInterface<Unit> {
        val promise = Promise<Unit>()
        // Same pattern as verifyWithRetry: each failure asks the player, and accepting polls again
        // into the same promise.
        checkDelivery(order).then { promise.resolve(Unit) }.otherwise {
            handler.promoteUserInteraction(CheckDeliveryResultFailReason(it.message ?: ""), order)
                .then { checkDeliveryWithRetry(order).takeDelegation(promise); Unit }
                .otherwise { promise.reject(CheckDeliveryResultFailReason("Order ${order.orderId} is not delivered")) }
        }
        return promise
    }

    /** Resolves once the server reports the order delivered to the game. */
    private fun checkDelivery(order: PayOrder): PromiseInterface<Unit> =
        requestApi(env.payApiOrderStatus, mapOf("order_id" to order.orderId), HttpMethod.GET).then { json ->
            val status = json.resultOrSelf().str("status")
            // The status is stored on the order even when it is not delivered.
            order.status = status
            // Anything other than exactly "delivered", such as "pending", throws with that status
            // in the message.
            if (status != "delivered") throw CheckDeliveryResultFailReason("Order ${order.orderId} is $status")
        }

    /** Sends the store's purchase of [order] to the server (signed with the verification secret). */
    fun doVerifyOrder(order: PayOrder): PromiseInterface<VerifyStatus> {
        // Every value is a string, and the price is converted with toString, because sign joins
        // the values as text.
        val data = mutableMapOf(
            "order_id" to order.orderId,
            "product_id" to order.productId,
            "channel_code" to order.paymentPackage.channel.code,
            "channel_order_id" to order.channelOrderId,
            "channel_token" to order.channelToken,
            "channel_signature" to order.channelSignature,
            "channel_purchase_time" to order.channelPurchaseTime,
            "original_json" to order.originalJson,
            "local_price" to order.localPrice.toString(),
            "local_currency" to order.localCurrency,
            "local_country_code" to order.localCountryCode,
        )
        // The signature covers every field above and is added last, so it does not sign itself.
        data["sign"] = sign(data)
        return requestApi(env.payApiOrderVerify, data).then { json ->
            VerifyStatus.getEnumByValue(json.resultOrSelf().str("code"))
        }
    }

    /**
     * The same request and signature as doVerifyOrder.
     */
    fun verifyHuaweiOrder(order: PayOrder): PromiseInterface<VerifyStatus> = doVerifyOrder(order)

    /** SHA-256 (hex) of the fields sorted by name as "k=v&…" followed by the secret. */
    internal fun sign(data: Map<String, String>): String {
        // Keys are sorted in natural string order and values are not encoded. For example,
        // {product_id=p, order_id=7} signs "order_id=7&product_id=p" followed by the salt.
        val text = data.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" } + env.payApiSignSalt
        // Each digest byte becomes two lowercase hex digits, giving 64 characters.
        return MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /**
     * Completes every cached unfinished order: verified, delivered and finished as a new one
     * would be, with the "_OLD" prompts. Orders the server refuses are dropped; others stay cached.
     */
    fun runUncompletedCachedOrderDealProcess() {
        val storage = engine.paymentOrderStorage
        // Only keys with ORDER_KEY_PREFIX are handled. Each order starts its own completion
        // immediately, without waiting for the others.
        storage.allKeys().filter { it.startsWith(ORDER_KEY_PREFIX) }.forEach { key ->
            val order = PayOrder.fromString(storage.get(key))
            if (order == null) {
                // A stored value that no longer parses is removed, since it cannot be completed.
                storage.remove(key)
                return@forEach
            }
            mdebug("[payment] complete cached order ${order.orderId}")
            // Treated as an old order with the DELIVERED order of steps. Failures are only logged,
            // and completeOrder's rules decide whether the entry stays.
            completeOrder(order, PurchaseEvent.DELIVERED, true)
                .then { handler.promptToast(PaymentProcessToastType.CONSUME_SUCCESS_CONTINUE, order) }
                .otherwise { merror("[payment] cached order ${order.orderId}: ${it.message}") }
        }
    }

    /**
     * The key is the prefix plus the order id, e.g. "pay_order_A1". The value is the order's
     * toString text, which PayOrder.fromString reads back.
     */
    private fun cacheOrder(order: PayOrder) = engine.paymentOrderStorage.set(ORDER_KEY_PREFIX + order.orderId, order.toString())

    private fun removeCachedOrder(order: PayOrder) = engine.paymentOrderStorage.remove(ORDER_KEY_PREFIX + order.orderId)

    /**
     * Empty strings are sent when no role is set.
     */
    private fun roleParams(): Map<String, String> = mapOf(
        "role_id" to (Globals.currentGameRole?.roleID ?: ""),
        "server_id" to (Globals.currentGameRole?.serverID ?: ""),
    )

    companion object {
        const val ORDER_KEY_PREFIX = "pay_order_"
    }
}
