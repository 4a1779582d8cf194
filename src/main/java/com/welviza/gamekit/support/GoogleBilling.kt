/*
 * Connects the game kit's payment flow to Google Play Billing and the Play Store. A purchase
 * starts in startStorePurchase, which stores the order and a fresh result promise, builds a client
 * whose purchase listener writes back into that same order, and connects. It then looks for an
 * unfinished purchase of the product before it queries product details and launches the billing
 * flow. The stored order and promise are shared by every callback, and most paths check the
 * promise's state before they settle it. Acknowledge and consume reuse a ready client; product
 * lookup, the store page and the review prompt run on their own.
 */
package com.welviza.gamekit.support

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.welviza.gamekit.android.payment.GameKitBilling
import com.welviza.gamekit.android.utils.ActivityUtil
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.ToastUtil
import com.welviza.gamekit.entities.StoreProductInfo
import com.welviza.gamekit.google.billing.R
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.logging.minfo
import com.welviza.gamekit.payment.entities.PackageType
import com.welviza.gamekit.payment.entities.PayOrder
import com.welviza.gamekit.payment.entities.PaymentEvent
import com.welviza.gamekit.payment.entities.PurchaseStatus
import com.welviza.gamekit.payment.exceptions.CheckDeliveryResultFailReason
import com.welviza.gamekit.payment.exceptions.VerifyOrderFailReason
import com.welviza.gamekit.tasking.SequentialTaskQueue
import com.welviza.gamekit.tracking.GameKitFeatureName
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.review.testing.FakeReviewManager
import java.util.Locale

/**
 * Fills in the GameKitBilling hooks for Google Play. startPurchasePromise,
 * isStartPurchasePromiseInitialized, verifyOrder and checkDelivery are not declared in this class.
 * The stored order is written only by startStorePurchase. The purchase listener, queryPurchase and
 * getProductInfoByProductId copy it to a local before use, and the listener ignores updates while
 * it is null. billingClient is replaced on every init call.
 */
class GoogleBilling : GameKitBilling() {

    private val tag = "GoogleBilling"

    /**
     * 要购买商品的订单
     */
    private var startPurchasePayOrder: PayOrder? = null

    /**
     * Google Play 结算客户端
     */
    private var billingClient: BillingClient? = null

    /**
     * 开始连接
     */
    private fun startConnect(): Promise<Unit> {
        // Settles once the connection attempt reports. An OK setup resolves it. Any other result
        // rejects it with the debug message followed by the code, so debugMessage "x" with code 3
        // gives "x(3)".
        val promise = Promise<Unit>()
        // Without an activity there is no client to connect.
        if (billingClient == null) promise.reject(Throwable("current activity is null"))
        // The ?. call skips connecting when no client was built, so the rejection above is the
        // only outcome in that case.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    promise.resolve(Unit)
                } else {
                    // Guarded by PENDING because a settled promise must not be settled again, and
                    // the disconnect callback below can also arrive after setup has finished.
                    if (promise.state == PromiseInterface.PromiseState.PENDING) {
                        promise.reject(Throwable(billingResult.debugMessage + "(" + billingResult.responseCode + ")"))
                    }
                }
            }

            // Also fires when an established connection drops later, so after a successful setup
            // the state check makes it a no-op for this promise.
            override fun onBillingServiceDisconnected() {
                if (promise.state == PromiseInterface.PromiseState.PENDING) {
                    promise.reject(Throwable("Billing Service Disconnected"))
                }
            }
        })
        return promise
    }

    /**
     * init
     */
    private fun init(): Promise<Unit> {
        // The client is built from the current activity. When there is none, billingClient keeps
        // whatever client it held before, and startConnect decides the result from that.
        val ac = ActivityUtil.currentActivity
        if (ac != null) {
            // Each call replaces the stored client, so startStorePurchase and
            // getAppStoreProductInfo always connect a new one. enablePendingPurchases lets PENDING
            // purchases reach this listener, and the listener is the only place a launched billing
            // flow reports its result.
            billingClient =
                BillingClient.newBuilder(ac).enablePendingPurchases().setListener setListener@{ billingResult: BillingResult, purchases: MutableList<Purchase>? ->
                    val startPurchasePayOrder = startPurchasePayOrder
                    if(startPurchasePayOrder!=null){
                        try {
                            mdebug("$tag -> PurchasesUpdatedListener() -> ${billingResult.debugMessage}(${billingResult.responseCode}) ${purchases?.size} ")
                            if (this@GoogleBilling.isStartPurchasePromiseInitialized()) {
                                // A promise that is already settled, for example by queryPurchase
                                // finding an old purchase, means this update belongs to a finished
                                // attempt, so it is dropped.
                                if (startPurchasePromise?.state == PromiseInterface.PromiseState.FULFILLED
                                    || startPurchasePromise?.state == PromiseInterface.PromiseState.REJECTED) {
                                    return@setListener
                                }
                                // Only purchases that list the order's productId count. A null
                                // list, or one holding only other products, leaves the match
                                // empty.
                                val matchPurchaseList =
                                    purchases?.filter { it.products.contains(startPurchasePayOrder.productId) }
                                mdebug("$tag -> PurchasesUpdatedListener() -> startPurchasePromise?.state=${startPurchasePromise?.state}")
                                // No match is reported as a FAILED order that resolves rather than
                                // rejects, so the caller reads the outcome from
                                // channelPurchaseStatus.
                                if (matchPurchaseList.isNullOrEmpty()) {
                                    mdebug("isNullOrEmpty")
                                    // Clearing oldOrderId and channelIsOldOrder marks the result
                                    // as a fresh purchase, undoing what queryPurchase may have set
                                    // on this order.
                                    startPurchasePayOrder.oldOrderId = ""
                                    startPurchasePayOrder.channelIsOldOrder = false
                                    startPurchasePayOrder.channelPurchaseStatus =
                                        PurchaseStatus.FAILED
                                    if (startPurchasePromise?.state == PromiseInterface.PromiseState.PENDING) {
                                        startPurchasePromise?.resolve(startPurchasePayOrder)
                                    }
                                    return@setListener
                                } else {
                                    // When several purchases match, only the first is used.
                                    val matchPurchase = matchPurchaseList.first()
                                    mdebug("$tag -> PurchasesUpdatedListener() -> matchPurchaseList.first() -> $matchPurchase")
                                    startPurchasePayOrder.oldOrderId = ""
                                    startPurchasePayOrder.channelIsOldOrder = false
                                    // UNSPECIFIED_STATE becomes FAILED, PURCHASED and PENDING map
                                    // to the same names, and any other value becomes CANCELLED;
                                    // queryPurchase uses the same mapping.
                                    startPurchasePayOrder.channelPurchaseStatus =
                                        when (matchPurchase.purchaseState) {
                                            Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                                                PurchaseStatus.FAILED
                                            }
                                            Purchase.PurchaseState.PURCHASED -> {
                                                PurchaseStatus.PURCHASED
                                            }
                                            Purchase.PurchaseState.PENDING -> {
                                                PurchaseStatus.PENDING
                                            }
                                            else -> {
                                                PurchaseStatus.CANCELLED
                                            }
                                        }
                                    mdebug("$tag -> PurchasesUpdatedListener() -> purchase.purchaseState -> ${matchPurchase.purchaseState}")
                                    // Token, signature, time, acknowledgement flag and raw JSON
                                    // are copied only for PURCHASED or PENDING, the states that
                                    // carry a purchase. acknowledgeChannelOrder and
                                    // consumeChannelOrder later work from channelToken. orderId is
                                    // copied only when Play supplies one.
                                    if (matchPurchase.purchaseState == Purchase.PurchaseState.PENDING
                                        || matchPurchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                                        matchPurchase.orderId?.let {
                                            startPurchasePayOrder.channelOrderId = it
                                        }

                                        startPurchasePayOrder.channelToken =
                                            matchPurchase.purchaseToken
                                        startPurchasePayOrder.channelSignature =
                                            matchPurchase.signature
                                        startPurchasePayOrder.channelPurchaseTime =
                                            matchPurchase.purchaseTime.toString()
                                        startPurchasePayOrder.channelIsAcknowledged =
                                            matchPurchase.isAcknowledged
                                        startPurchasePayOrder.originalJson =
                                            matchPurchase.originalJson
                                    }
                                    // No state check is needed here, because a settled promise
                                    // already returned at the check above.
                                    startPurchasePromise?.resolve(startPurchasePayOrder)
                                }
                            } else {
                                // Updates that arrive before any purchase promise exists are only
                                // logged.
                                mdebug("$tag -> StartPurchasePromise is not initialized ")
                            }
                        }catch (e:Exception){
                            // Exceptions while the order is being filled are logged and reported
                            // to tracking, and the promise is left as it was.
                            merror("Google BillingClient.newBuilder.enablePendingPurchases() setListener exception: ${e.message}")
                            e.printStackTrace()
                            GameKitBridge.trackingKit?.logException(GameKitFeatureName.GOOGLE_PAYMENT,Log.getStackTraceString(e))
                        }
                    }else{
                        merror("pay order is null")
                    }
                }.build()
        } else {
            merror("current activity is null")
        }
        // The connection is attempted even when no client was built, so the returned promise still
        // settles through startConnect.
        return this.startConnect()
    }

    /** An order left from an earlier run is settled before any purchase connects: connect first. */
    private fun connected(): PromiseInterface<Unit> =
        if (billingClient?.isReady == true) Promise.resolvedPromise(Unit) else init()

    /**
     * 渠道确认
     */
    override fun acknowledgeChannelOrder(order: PayOrder): PromiseInterface<Unit> {
        mdebug("$tag -> acknowledgeChannelOrder() -> ${order.orderId}  ${order.channelToken}")
        // The client call runs only after connected() resolves. An OK response resolves, any other
        // response rejects with its debug message, and a failed connection is passed through as
        // the rejection.
        val promise = Promise<Unit>()
        val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(order.channelToken)
            .build()
        connected().then { billingClient?.acknowledgePurchase(acknowledgeParams) { billingResult: BillingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                promise.resolve(Unit)
            } else {
                promise.reject(Throwable(billingResult.debugMessage))
            }
        } }.otherwise { promise.reject(it) }
        return promise
    }

    /**
     * 渠道消耗
     */
    override fun consumeChannelOrder(order: PayOrder): PromiseInterface<Unit> {
        mdebug("$tag -> consumeChannelOrder() -> ${order.orderId}")
        val promise = Promise<Unit>()
        // Subscription (RSS) orders are never consumed; the method resolves at once without
        // contacting Play.
        if (order.paymentPackage.type == PackageType.RSS) {
            promise.resolve(Unit)
            return promise
        }
        // Consumes by channelToken, which the purchase listener or queryPurchase filled in from
        // the matching purchase.
        val consumedParams = ConsumeParams.newBuilder()
            .setPurchaseToken(order.channelToken)
            .build()
        val billing = this
        connected().then { billingClient?.consumeAsync(
            consumedParams
        ) { billingResult: BillingResult, _: String? ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                promise.resolve(Unit)
            } else {
                mdebug("${billing.tag} -> consumeChannelOrder() -> error -> ${billingResult.debugMessage}(${billingResult.responseCode})")
                // Only the debug message is passed to the caller; the response code appears in the
                // log line above.
                promise.reject(Throwable(billingResult.debugMessage))
            }
        } }.otherwise { promise.reject(it) }
        return promise
    }

    /**
     * @param event PaymentEvent
     * @param order PayOrder
     */
    override fun onProcessEvent(event: PaymentEvent, order: PayOrder) {
        // Only logs the event name and order id; no payment step depends on it.
        mdebug("$tag -> onProcessEvent() -> ${event.name} -> ${order.orderId}")
    }


    /**
     * 提升用户交互
     */
    override fun promoteUserInteraction(
        reason: Throwable,
        order: PayOrder
    ): PromiseInterface<Unit> {
        mdebug("$tag -> promoteUserInteraction() -> ${order.orderId}")
        val promise = Promise<Unit>()
        // The failure reason picks the follow-up: VerifyOrderFailReason goes to verifyOrder,
        // CheckDeliveryResultFailReason goes to checkDelivery, and anything else goes to
        // showLoading. Each one is handed the same promise to settle.
        if (reason is VerifyOrderFailReason) {
            verifyOrder(promise)
        } else if (reason is CheckDeliveryResultFailReason) {
            this.checkDelivery(promise)
        } else {
            /**
             * 其他错误提示loading加载
             */
            this.showLoading(promise)
        }
        return promise
    }

    /**
     * 开始购买
     * @param order PayOrder
     */
    override fun startStorePurchase(order: PayOrder): PromiseInterface<PayOrder> {
        // A fresh promise for each call. It is returned below and settled later by the listener,
        // queryPurchase or getProductInfoByProductId, not by the connection promise.
        this.startPurchasePromise = Promise()
        this.startPurchasePayOrder = order
        mdebug("GoogleBilling -> startStorePurchase() -> ${order.productId} - ${order.orderId}")
        // init rebuilds the client, so each purchase makes a new connection rather than reusing a
        // ready one.
        val promise = this.init()
        val billing = this
        // Once connected, the code checks for an existing purchase of the product before any
        // billing flow is launched.
        promise.then {
            this@GoogleBilling.queryPurchase()
        }
        // A failed connection resolves the purchase promise with a FAILED order and the error
        // message instead of rejecting it, matching the listener's no-match case.
        promise.otherwise {
            val startPurchasePromise = billing.startPurchasePromise
            if (startPurchasePromise != null) {
                order.channelPurchaseStatus = PurchaseStatus.FAILED
                order.message = it.message ?: ""
                startPurchasePromise.resolve(order)
            }
        }
        // The fallback rejection applies only if the property is cleared between the assignment
        // above and this return.
        return this.startPurchasePromise ?: Promise.rejectedPromise(Throwable("startPurchasePromise is null"))
    }

    /**
     * 结束支付的清理工作
     */
    override fun finishChannelPurchase() {
        mdebug("$tag -> endConnection() ")
        // After endConnection the stored client is no longer ready, so the next connected() call
        // builds and connects a new client.
        billingClient?.endConnection()
    }

    /**
     *  查询购买结果
     */
    private fun queryPurchase() {
        // Runs only from startStorePurchase after a successful connection; it either resumes an
        // owned purchase or hands off to getProductInfoByProductId.
        val startPurchasePayOrder = startPurchasePayOrder
        if (startPurchasePayOrder != null) {
            mdebug("$tag -> queryPurchase() -> ${startPurchasePayOrder.orderId}")
            val client = billingClient
            if (client != null) {
                // RSS packages are looked up as subscriptions and everything else as one-time
                // in-app products; getProductInfoByProductId uses the same rule.
                val productType = if (startPurchasePayOrder.paymentPackage.type == PackageType.RSS) {
                    BillingClient.ProductType.SUBS
                } else {
                    BillingClient.ProductType.INAPP
                }
                // queryPurchasesAsync lists purchases the user still owns. A match means an
                // earlier purchase of this product is still held, so it is resumed instead of a
                // new flow being launched.
                client.queryPurchasesAsync(
                    QueryPurchasesParams.newBuilder().setProductType(productType).build()
                ) { billingResult: BillingResult, mutableList ->
                    mdebug("$tag -> queryPurchase() -> billingResult -》 $billingResult")
                    try {
                        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                            val matchPurchaseList =
                                mutableList.filter { it.products.contains(startPurchasePayOrder.productId) }
                            // An empty match here, or a non-OK response in the else branch below,
                            // both lead to a normal purchase through getProductInfoByProductId.
                            if (matchPurchaseList.isEmpty()) {
                                this@GoogleBilling.getProductInfoByProductId()
                            } else {
                                val matchPurchase = matchPurchaseList.first()
                                mdebug("$tag -> queryPurchase() -> matchPurchaseList.first() -》 ${matchPurchaseList[0]}")
                                // A toast is shown before the held purchase is resumed.
                                ToastUtil.showL(R.string.gamekit_detail_uncomplete_order)
                                matchPurchase.accountIdentifiers?.obfuscatedProfileId?.let {
                                    startPurchasePayOrder.oldOrderId = it
                                }
                                // channelIsOldOrder tells later steps that this order carries an
                                // earlier purchase rather than a new one.
                                startPurchasePayOrder.channelIsOldOrder = true
                                matchPurchase.orderId?.let {
                                    startPurchasePayOrder.channelOrderId = it
                                }
                                startPurchasePayOrder.channelToken = matchPurchase.purchaseToken
                                startPurchasePayOrder.channelSignature = matchPurchase.signature
                                startPurchasePayOrder.channelPurchaseTime = matchPurchase.purchaseTime.toString()
                                startPurchasePayOrder.channelIsAcknowledged = matchPurchase.isAcknowledged
                                startPurchasePayOrder.channelPurchaseStatus =
                                    when (matchPurchase.purchaseState) {
                                        Purchase.PurchaseState.UNSPECIFIED_STATE -> {
                                            PurchaseStatus.FAILED
                                        }
                                        Purchase.PurchaseState.PURCHASED -> {
                                            PurchaseStatus.PURCHASED
                                        }
                                        Purchase.PurchaseState.PENDING -> {
                                            PurchaseStatus.PENDING
                                        }
                                        else -> {
                                            PurchaseStatus.CANCELLED
                                        }
                                    }
                                startPurchasePayOrder.originalJson = matchPurchase.originalJson
                                mdebug("$tag -> queryPurchase() -> matchPurchaseList.first().purchaseState -》 ${matchPurchaseList[0].purchaseState}")
                                mdebug("$tag -> queryPurchase() -> ${startPurchasePayOrder.orderId} -> oldOrderId:${startPurchasePayOrder.oldOrderId} -> IsAcknowledged : ${startPurchasePayOrder.channelIsAcknowledged}-- channelToken----${startPurchasePayOrder.channelToken}")
                                // Settling here ends the attempt, so a later listener update for
                                // the same product is dropped by the listener's state check.
                                if (startPurchasePromise?.state == PromiseInterface.PromiseState.PENDING) {
                                    startPurchasePromise?.resolve(startPurchasePayOrder)
                                }
                            }
                        } else {
                            this@GoogleBilling.getProductInfoByProductId()
                        }
                    }catch (e:Exception){
                        // Exceptions are logged and reported to tracking without settling the
                        // purchase promise.
                        merror("Google billingClient.queryPurchasesAsync exception: ${e.message}")
                        e.printStackTrace()
                        GameKitBridge.trackingKit?.logException(GameKitFeatureName.GOOGLE_PAYMENT,Log.getStackTraceString(e))
                    }
                }
                // Returning here keeps the rejection below for the case where there is no order or
                // no client.
                return
            }
        }
        startPurchasePromise?.reject(Throwable("pay order is null"))
    }

    /**
     * 查询商品在商店的信息
     *
     */
    private fun getProductInfoByProductId() {
        // Builds a one-product details query and launches the billing flow; the purchase outcome
        // is delivered to the listener set in init, not to this method.
        val startPurchasePayOrder = startPurchasePayOrder
        if (startPurchasePayOrder != null) {
            mdebug("$tag -> getProductInfoByProductId() -> ${startPurchasePayOrder.orderId} -> ${startPurchasePayOrder.productId} ${startPurchasePayOrder.paymentPackage.type}")
            val productType = if (startPurchasePayOrder.paymentPackage.type == PackageType.RSS) {
                BillingClient.ProductType.SUBS
            } else {
                BillingClient.ProductType.INAPP
            }
            mdebug("startPurchasePayOrder.productType -> $productType")
            // Queries a single product, using the same RSS-to-SUBS rule as queryPurchase.
            val queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                    .setProductList(
                        listOf(
                            QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(startPurchasePayOrder.productId)
                                .setProductType(productType)
                                .build()))
            val client = billingClient
            if (client != null) {
                val billing = this
                client.queryProductDetailsAsync(
                    queryProductDetailsParams.build()
                ) { billingResult, skuDetailsList ->
                    mdebug("queryProductDetailsAsync -> ${billingResult.responseCode} -> ${skuDetailsList.size}")
                    // Continues only on an OK response with at least one product, and then uses
                    // the first product.
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetailsList.size > 0) {
                        startPurchasePayOrder.channelIsOldOrder = false
                        val skuDetails = skuDetailsList.first()
                        mdebug("queryProductDetailsAsync -> only one  -> $skuDetails")
                        // The country comes from the device locale, not from the store.
                        startPurchasePayOrder.localCountryCode = Locale.getDefault().country
                        val oneTimePurchaseOfferDetails = skuDetails.oneTimePurchaseOfferDetails
                        if (oneTimePurchaseOfferDetails != null) {
                            startPurchasePayOrder.localCurrency = oneTimePurchaseOfferDetails.priceCurrencyCode
                            // For example, 4990000 micros gives a localPrice of 4.99 in
                            // priceCurrencyCode units.
                            startPurchasePayOrder.localPrice =(oneTimePurchaseOfferDetails.priceAmountMicros).toDouble() / 1000000 //百万分之一货币单位
                        }else{
                            // Subscriptions have no one-time offer, so they take this branch and
                            // get a price of 0.0 and an empty currency.
                            startPurchasePayOrder.localPrice = 0.00
                            startPurchasePayOrder.localCurrency = ""
                        }
                        val productDetailsParamsList: List<BillingFlowParams.ProductDetailsParams>
                        if (skuDetails.productType == BillingClient.ProductType.SUBS) {
                            // Uses the first subscription offer's token; with no offers the token
                            // is an empty string.
                            val token =
                                skuDetails.subscriptionOfferDetails?.get(0)?.offerToken.orEmpty()
                            mdebug(skuDetails.productId + " is SUBS type, offer token: $token")
                            productDetailsParamsList = listOf(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(skuDetails)
                                    .setOfferToken(token)
                                    .build()
                            )
                        } else {
                            productDetailsParamsList = listOf(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(skuDetails)
                                    .build()
                            )
                        }
                        val billingFlowParams = BillingFlowParams.newBuilder()
                            .setProductDetailsParamsList(productDetailsParamsList).setObfuscatedAccountId(startPurchasePayOrder.orderId)
                            .setObfuscatedProfileId(startPurchasePayOrder.paymentPackage.payPrice.toString() + "|" + startPurchasePayOrder.paymentPackage.payCurrency + "|" + startPurchasePayOrder.orderId)
                            .build()

                        val ac = ActivityUtil.currentActivity
                        if (ac != null) {
                            // The launch result is not checked here; the outcome arrives in the
                            // listener set in init.
                            billing.billingClient?.launchBillingFlow(
                                ac,
                                billingFlowParams
                            )
                        } else {
                            billing.startPurchasePromise?.reject(Throwable("current activity is null"))
                        }
                    } else {
                        // A missing product or a non-OK response rejects with the response code in
                        // the message, but only while the promise is still pending.
                        if (startPurchasePromise?.state == PromiseInterface.PromiseState.PENDING) {
                            startPurchasePromise?.reject(Throwable("Failed to find product information(${billingResult.responseCode})"))
                        }
                    }
                }
                return
            }
        }
        startPurchasePromise?.reject(Throwable("pay order is null"))
    }

    /**
     * 加载Loading显示
     *
     * @param p Promise<Unit>
     */
    private fun showLoading(p: Promise<Unit>) {
        mdebug("$tag -> showLoading() ")
        // Resolves immediately without showing anything, so other failure reasons continue at
        // once.
        p.resolve(Unit)
    }

    override fun getAppStoreProductInfo(productIdList: List<String>): PromiseInterface<List<StoreProductInfo>> {
        val promise = Promise<MutableList<StoreProductInfo>>()
        // Uses init rather than connected, so each lookup builds and connects its own client,
        // which is ended again in eventually below.
        val connectResult = this@GoogleBilling.init()
        val billing = this
        connectResult.then {
            val productList = mutableListOf<StoreProductInfo>()
            val queue = SequentialTaskQueue()
            val oneTime = mutableListOf<QueryProductDetailsParams.Product>()
            val sub = mutableListOf<QueryProductDetailsParams.Product>()
            productIdList.forEach {
                QueryProductDetailsParams.Product.newBuilder()
                    .apply {
                        setProductId(it)
                        // The id prefix alone decides the type: "rss_month" is queried as a
                        // subscription and "gem_100" as a one-time product.
                        if (it.startsWith("rss")) {
                            setProductType(BillingClient.ProductType.SUBS)
                            sub.add(build())
                        } else {
                            setProductType(BillingClient.ProductType.INAPP)
                            oneTime.add(build())
                        }
                    }
            }

            // One-time products are queued ahead of subscriptions. Each task's results are
            // appended to the shared productList when that task's promise resolves.
            val oneTimePromise = queue.addAsyncTask {
                billing.getProduct(oneTime)
            }
            oneTimePromise.then {
                productList.addAll(it)
            }

            val subPromise = queue.addAsyncTask {
                billing.getProduct(sub)
            }
            subPromise.then {
                productList.addAll(it)
            }
            // The caller's promise resolves with productList only after the queue's promise
            // resolves, and otherwise rejects with the queue's error message.
            val lookupResult = queue.execute()
            lookupResult.then {
                promise.resolve(productList)
            }
            lookupResult.otherwise {
                promise.reject(Throwable(it.message.toString()))
            }
            // The connection is ended whether the lookup succeeded or failed.
            lookupResult.eventually {
                billing.finishChannelPurchase()
            }
        }
        // A failed connection rejects with its message, and no queries are made.
        connectResult.otherwise {
            promise.reject(Throwable(it.message.toString()))
        }
        return promise
    }

    /**
     * Turns one batch of same-type products into StoreProductInfo entries, using the stored
     * client.
     */
    private fun getProduct(productIds: MutableList<QueryProductDetailsParams.Product>): PromiseInterface<MutableList<StoreProductInfo>> {
        val promise = Promise<MutableList<StoreProductInfo>>()
        // An empty batch resolves at once with no query, which happens whenever every id is of the
        // other type.
        if (productIds.isEmpty()) {
            promise.resolve(mutableListOf())
            return promise
        }
        // The response code is not inspected; whatever details come back are converted.
        billingClient?.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder()
            .apply {
                setProductList(productIds)
            }.build()) { _, skuDetailsList ->
            val list = mutableListOf<StoreProductInfo>()
            skuDetailsList.forEach { skuDetails ->
                val productDetailsJson = when (skuDetails.productType) {
                    // A subscription's price text comes from the first pricing phase of its first
                    // offer, and a one-time product uses its offer's formatted price. Missing data
                    // gives an empty string.
                    BillingClient.ProductType.SUBS -> {
                        skuDetails.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(
                            0)?.formattedPrice.orEmpty()
                    }
                    else -> {
                        skuDetails.oneTimePurchaseOfferDetails?.formattedPrice.orEmpty()
                    }
                }
                // Each entry holds the product id, the formatted price text and the store title.
                list.add(StoreProductInfo(
                    skuDetails.productId,
                    productDetailsJson,
                    skuDetails.title))
            }
            promise.resolve(list)
        }
        return promise
    }

    /**
     * Show app detail page in Google Market App
     */
    override fun showAppDetail() {
        try {
            val ac = ActivityUtil.currentActivity
            if (ac != null) {
                val kit = GameKitBridge.gameKitCore
                val packageName= kit?.clientInfo?.packageName
                val intent = Intent(Intent.ACTION_VIEW)
                val url = "market://details?id=${packageName}"
                intent.data = Uri.parse(url)
                intent.setPackage("com.android.vending")
                // resolveActivity returns null when nothing handles the intent; the https page is
                // then tried with any app that can view it.
                if (intent.resolveActivity(ac.packageManager) != null) {
                    ac.startActivity(intent)
                } else {
                    val intent2 = Intent(Intent.ACTION_VIEW)
                    intent2.data =
                        Uri.parse("https://play.google.com/store/apps/details?id=${packageName}")
                    if (intent2.resolveActivity(ac.packageManager) != null) {
                        ac.startActivity(intent2)
                    } else {
                        minfo("GoogleMarket Intent not found")
                    }
                }
            } else {
                merror("current activity is null")
            }
        } catch (e: ActivityNotFoundException) {
            // startActivity can still throw ActivityNotFoundException; it is logged at info level,
            // like the not-found case above.
            minfo("GoogleMarket Intent not found")
        }
    }

    /**
     * Ask for app review
     * @param inApp - Boolean. Not used on Android.
     */
    override fun showAppReview(inApp: Boolean) {
        val ac = ActivityUtil.currentActivity
        if (ac != null) {
            // Without the Play Store app on the device the library's fake manager runs the flow.
            val manager = if (hasPlayStore(ac)) ReviewManagerFactory.create(ac) else FakeReviewManager(ac)
            // requestReviewFlow yields the ReviewInfo that launchReviewFlow needs, so the two must
            // run in this order.
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { request ->
                if (request.isSuccessful) {
                    // We got the ReviewInfo object
                    val reviewInfo = request.result
                    val flow = manager.launchReviewFlow(ac, reviewInfo)
                    // The result is only logged; nothing is reported back to the caller.
                    flow.addOnCompleteListener { result ->
                        // The flow has finished, whatever the result.
                        minfo("GoogleMarket review finished. $result")
                    }
                } else {
                    // There was some problem, log the error.
                    request.exception?.let {
                        merror(it.message ?: "")
                    }
                }
            }
        } else {
            merror("current activity is null")
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed, which maps to
     * false; flag 0 asks for no extra package data.
     */
    private fun hasPlayStore(ac: android.app.Activity): Boolean = try {
        ac.packageManager.getPackageInfo("com.android.vending", 0)
        true
    } catch (e: android.content.pm.PackageManager.NameNotFoundException) {
        false
    }
}
