/*
 * Runs PaymentService's recovery of cached orders against in-memory fakes. Storage is a key-value
 * map, Server answers each request inside send according to its URI and two flags, and Handler
 * plays the store client and records consumed order ids. Engine joins these into a
 * GameKitEngineInterface whose login and prompt calls throw. The test caches a purchased order
 * under ORDER_KEY_PREFIX, then runs the recovery twice with delivery off and then on. Its
 * assertions follow each call directly, so they rely on the process finishing within it.
 */
package com.welviza.gamekit.payment

import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.entities.Deregister
import com.welviza.gamekit.entities.LoginHistory
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.entities.StoreProductInfo
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.http.RestfulHttpEngine
import com.welviza.gamekit.http.RestfulHttpPromise
import com.welviza.gamekit.http.RestfulHttpRequest
import com.welviza.gamekit.http.RestfulHttpResponse
import com.welviza.gamekit.manager.ServiceManager
import com.welviza.gamekit.payment.entities.PayChannel
import com.welviza.gamekit.payment.entities.PayOrder
import com.welviza.gamekit.payment.entities.PaymentEvent
import com.welviza.gamekit.payment.entities.PaymentPackage
import com.welviza.gamekit.payment.entities.PaymentProcessToastType
import com.welviza.gamekit.payment.entities.PurchaseStatus
import com.welviza.gamekit.storage.MutableKVStorage
import com.welviza.gamekit.storage.ReadonlyKVStorage
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface
import com.welviza.gamekit.utils.TimerEngine
import com.welviza.gamekit.utils.ToolFunctionInterface
import com.welviza.gamekit.utils.Waitable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Base64

/** A paid order interrupted before delivery is cached and completed on the next start. */
// Globals reads the device through android.os.Build: under Robolectric, as on a device
@RunWith(RobolectricTestRunner::class)
class UncompletedOrderTest {
    /**
     * linkedMapOf keeps insertion order, so allKeys lists keys in the order they were set. A
     * missing key reads as "", and map is left visible for the assertions.
     */
    private class Storage : MutableKVStorage {
        val map = linkedMapOf<String, String>()
        override fun get(key: String) = map[key] ?: ""
        override fun set(key: String, data: String) { map[key] = data }
        override fun remove(key: String) { map.remove(key) }
        override fun allKeys() = map.keys.toTypedArray()
    }

    /** The server: verification and delivery answer as [verified] / [delivered] say. */
    private class Server : RestfulHttpEngine {
        /**
         * The notification reply carries result code "1000000" when this is true and "1000003"
         * when it is false.
         */
        var verified = true
        /**
         * Chooses the order-status reply: "delivered" when true, "paid" when false.
         */
        var delivered = true
        /**
         * Holds each request URI in send order; the test clears it between runs.
         */
        val paths = mutableListOf<String>()
        override fun send(request: RestfulHttpRequest, promise: RestfulHttpPromise) {
            paths += request.uri
            // Requests are matched by URI substring, with notification tested before order-status.
            // Any other path gets an empty result object.
            val body = when {
                request.uri.contains("/payment/notification/") ->
                    """{"result":{"code":"${if (verified) "1000000" else "1000003"}"}}"""
                request.uri.contains("/payment/order-status") ->
                    """{"result":{"status":"${if (delivered) "delivered" else "paid"}"}}"""
                else -> """{"result":{}}"""
            }
            // Each reply has status 200 and resolves inside send, before send returns.
            promise.resolve(RestfulHttpResponse(200, body))
        }
    }

    private class Handler : PaymentHandlerInterface {
        /**
         * Holds the ids passed to consumeChannelOrder, in call order; an empty list means nothing
         * was consumed.
         */
        val consumed = mutableListOf<String>()
        /**
         * Showing channels and web purchase reject with a bare Throwable, so any path through them
         * ends in failure.
         */
        override fun showChannelListView(channelList: List<PayChannel>) = Promise.rejectedPromise<PayChannel>(Throwable())
        override fun startWebPurchase(url: String) = Promise.rejectedPromise<Unit>(Throwable())
        /**
         * The store purchase resolves with the same order it was given.
         */
        override fun startStorePurchase(order: PayOrder): PromiseInterface<PayOrder> = Promise.resolvedPromise(order)
        override fun promptToast(type: PaymentProcessToastType, order: PayOrder) {}
        override fun acknowledgeChannelOrder(order: PayOrder) = Promise.resolvedPromise(Unit)
        override fun consumeChannelOrder(order: PayOrder): PromiseInterface<Unit> {
            consumed += order.orderId
            return Promise.resolvedPromise(Unit)
        }
        override fun onProcessEvent(event: PaymentEvent, order: PayOrder) {}
        /**
         * promoteUserInteraction rejects with the reason it receives, so that failure passes
         * straight back.
         */
        override fun promoteUserInteraction(reason: Throwable, order: PayOrder) = Promise.rejectedPromise<Unit>(reason)
        override fun finishChannelPurchase() {}
        override fun getAppStoreProductInfo(productIdList: List<String>) =
            Promise.resolvedPromise<List<StoreProductInfo>>(emptyList())
    }

    /**
     * Only the HTTP engine and payment handler come from the caller; all other members are fixed
     * here.
     */
    private class Engine(override val httpEngine: RestfulHttpEngine, override val paymentHandler: PaymentHandlerInterface) :
        GameKitEngineInterface {
        /**
         * domain_config is Base64 JSON naming the UDP domain. Keys not listed here read as "".
         */
        private val settings = mapOf(
            "domain_config" to Base64.getEncoder().encodeToString("""{"udp_domain":"api.payment.test"}""".toByteArray()),
            "order_verification_secret" to "secret",
        )
        override val toolFunctions = object : ToolFunctionInterface {
            override fun decodeBase64(s: String) = String(Base64.getDecoder().decode(s))
            override fun netPing(count: Int, target: String, resolve: (List<String>) -> Unit): Waitable = throw UnsupportedOperationException()
            override fun netTraceroute(target: String, port: String, maxHop: Int, resolve: (List<String>) -> Unit): Waitable =
                throw UnsupportedOperationException()
        }
        /**
         * The getter throws on each read, so a flow that uses the timer fails the test.
         */
        override val timer: TimerEngine get() = throw UnsupportedOperationException()
        override val isEnterBack = false
        override val packageSettings = object : ReadonlyKVStorage { override fun get(key: String) = settings[key] ?: "" }
        /**
         * The four stores are separate instances, so payment orders cannot mix with the others.
         * Their declared type is Storage, which lets the test read map directly.
         */
        override val eventLogStorage = Storage()
        override val paymentOrderStorage = Storage()
        override val sessionStorage = Storage()
        override val persistentStorage = Storage()
        override fun startGameCenterLogin(): PromiseInterface<Player> = throw UnsupportedOperationException()
        /**
         * The channel list passes through unfiltered.
         */
        override fun checkAndFilterChannels(channelList: List<PayChannel>) = channelList
        override fun firstLoginSuccess(player: Player) {}
        override fun sdkInitSuccess() {}
        override fun showLoginHistory(loginHistories: Array<LoginHistory>): PromiseInterface<Player> = throw UnsupportedOperationException()
        override fun promptActivateAccount(playerToken: String): PromiseInterface<Unit> = throw UnsupportedOperationException()
        override fun promptNetworkError() {}
        override fun promptIPBlock(expToken: String): PromiseInterface<Unit> = throw UnsupportedOperationException()
        override fun promptDeviceBlock(expToken: String): PromiseInterface<Unit> = throw UnsupportedOperationException()
        override fun promptPlayerBlock(expToken: String): PromiseInterface<Unit> = throw UnsupportedOperationException()
        override fun promptPlayerTokenExpired(): PromiseInterface<Unit> = throw UnsupportedOperationException()
        override fun promptAccountDeletion(deregister: Deregister): PromiseInterface<Unit> = throw UnsupportedOperationException()
        override fun promptAutoLogin(loginHistory: LoginHistory): PromiseInterface<Player> = throw UnsupportedOperationException()
        override fun promptVerifyRealName(reason: Throwable): PromiseInterface<Unit> = throw UnsupportedOperationException()
        override fun promptAntiAddiction(reason: Throwable): PromiseInterface<Unit> = throw UnsupportedOperationException()
        override fun showLoginView(): PromiseInterface<Player> = throw UnsupportedOperationException()
        override fun showQuickLoginView(): PromiseInterface<Player> = throw UnsupportedOperationException()
        override fun showConfirmAgreementView(): PromiseInterface<Unit> = throw UnsupportedOperationException()
        override fun showConnectNoticeView(): PromiseInterface<Unit> = throw UnsupportedOperationException()
        override fun promptIDFA(): PromiseInterface<Unit> = throw UnsupportedOperationException()
        override fun facebookLogEvent(name: String, params: Map<String, Any>) {}
        override fun firebaseLogEvent(name: String, params: Map<String, Any>) {}
        override fun adjustLogEvent(eventToken: String, params: Map<String, Any>) {}
        override fun adjustLogRevenue(eventToken: String, amount: Double, currency: String, orderId: String) {}
    }

    /**
     * Builds an order that the channel reports as PURCHASED, priced 0.99 USD. Its channel token is
     * derived from the id, so "o-1" gets "token-o-1".
     */
    private fun paidOrder(id: String) = PayOrder(id).apply {
        productId = "gem_1"
        paymentPackage = PaymentPackage("gem_1").also { it.payPrice = 0.99; it.payCurrency = "USD"; it.channel = PayChannel("google") }
        channelToken = "token-$id"
        channelPurchaseStatus = PurchaseStatus.PURCHASED
    }

    @Test
    fun interruptedOrderStaysCachedAndIsCompletedOnTheNextStart() {
        val server = Server()
        val handler = Handler()
        val engine = Engine(server, handler)
        // Globals is set before setupServices so that the services it creates read this engine.
        Globals.gameEngine = engine
        Globals.isSandBox = false
        ServiceManager.setupServices(engine)

        // The store has it paid, but the server doesn't report it delivered: it must stay cached.
        server.delivered = false
        // The order is cached as its toString() text under the prefixed key, which is where the
        // recovery reads it from.
        engine.paymentOrderStorage.set(PaymentService.ORDER_KEY_PREFIX + "o-1", paidOrder("o-1").toString())
        // On the first run order-status answers "paid", so the order stays cached and
        // consumeChannelOrder is not called.
        ServiceManager.paymentService.runUncompletedCachedOrderDealProcess()
        assertTrue(engine.paymentOrderStorage.map.containsKey(PaymentService.ORDER_KEY_PREFIX + "o-1"))
        assertTrue(handler.consumed.isEmpty())

        // Next start: verified, delivered, consumed and dropped from the cache.
        server.delivered = true
        // Clearing the list lets the next check see only the second run's requests.
        server.paths.clear()
        ServiceManager.paymentService.runUncompletedCachedOrderDealProcess()
        // On the second run verification goes through the notification path. The order is then
        // consumed exactly once, as the list equal to ["o-1"] shows, and removed from the cache.
        assertTrue(server.paths.any { it.contains("/payment/notification/") })
        assertEquals(listOf("o-1"), handler.consumed)
        // An empty map also shows that the recovery left no other keys behind.
        assertTrue(engine.paymentOrderStorage.map.isEmpty())
    }
}
