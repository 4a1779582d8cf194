package com.welviza.gamekit.android.payment

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.welviza.gamekit.android.activity.GameKitWebActivity
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.entities.GameRole
import com.welviza.gamekit.example.ExampleGame
import com.welviza.gamekit.example.rejection
import com.welviza.gamekit.example.value
import com.welviza.gamekit.example.waitFor
import com.welviza.gamekit.example.GameActivity
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.globals.Language
import com.welviza.gamekit.logging.LogLevel
import com.welviza.gamekit.logging.LogTraceInfo
import com.welviza.gamekit.logging.LoggerInterface
import com.welviza.gamekit.utils.PromiseInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.host.AndroidHost
import standin.server.GameKitApi
import standin.server.StandInServer

/**
 * GameKit's payment jobs from the example game: logged in by the device's silent login at init,
 * with a role set, against the stand-in server and the Play Billing stand-in; last, a web channel beside the store's.
 */
@RunWith(RobolectricTestRunner::class)
class GameKitPaymentTest {
    private lateinit var server: StandInServer
    private lateinit var host: AndroidHost

    private fun startLoggedIn() {
        server = StandInServer.start(0)
        BillingClient.registerProduct("gems_300", "inapp", "300 gems", "$4.99", 4_990_000, "USD")
        BillingClient.registerProduct("gems_980", "inapp", "980 gems", "$14.99", 14_990_000, "USD")
        host = ExampleGame.start(GameKitApi.packageSettings(server))
        waitFor { GameKitBridge.gameKitCore?.currentPlayer != null }
    }

    @After
    fun stop() {
        BillingClient.reset()
        server.stop()
    }

    // one test, in a sandbox of its own as a fresh process (GameKit's state is process-wide; a sandbox costs ~40 s)
    @Test
    @Config(instrumentedPackages = ["com.welviza.gamekit.android.payment"])
    fun paymentJobsFromTheExampleGame() {
        startLoggedIn()

        // purchase without a role
        assertEquals("currentGameRole is null", rejection(GameKitBridge.purchase("gems_300", null)))
        GameKitBridge.currentGameRole = GameRole("role-1", "server-1")

        // fetchProductCatalog: the store's products with their prices (empty ids dropped, unknown ones absent)
        val catalog = value(GameKitBridge.fetchProductCatalog(listOf("gems_300", "", "gems_980", "unknown")))!!
        assertEquals(listOf("gems_300 $4.99 300 gems", "gems_980 $14.99 980 gems"),
            catalog.map { "${it.productId} ${it.formattedPrice} ${it.title}" })

        // getPackage: the server's packages, each payable with the store
        val packages = value(GameKitBridge.getPackage()).packages
        assertEquals(listOf("gems_60:0.99USD", "gems_300:4.99USD", "gems_980:14.99USD"),
            packages.map { "${it.productId}:${it.payPrice}${it.payCurrency}" })
        assertEquals("google", packages.first().channels.single().code)

        // showAppReview: the review flow runs (the library's fake manager: no Play Store here)
        val logged = mutableListOf<String>()
        LoggerInterface.install("review-test", object : LoggerInterface {
            override var minLevel = LogLevel.INFO
            override fun write(traceInfo: LogTraceInfo) {
                logged += traceInfo.message
            }
        })
        GameKitBridge.showAppReview(true)
        waitFor { logged.any { it.startsWith("GoogleMarket review finished") } }

        val orders = server.store().table<com.google.gson.JsonObject>("gamekit.orders")

        // unpaid: the store's flow ends without a purchase; the payment screen closes
        assertEquals("The purchase failed", rejection(GameKitBridge.purchase("gems_300", "chest")))
        host.pump(200)
        assertTrue(host.top() is GameActivity)
        assertEquals("created", orders.values.single().get("status").asString)

        // paid: verified on the server, delivered, acknowledged and consumed
        BillingClient.setNextPurchase(purchase("GPA.1", "gems_300", "token-1", 0))
        GameKitApi.recordStorePurchase(server.store(), "token-1", "gems_300")
        val result = value(GameKitBridge.purchase("gems_300", "chest"))
        val order = orders.getValue(result.orderId)
        assertEquals("delivered", order.get("status").asString)
        assertEquals("GPA.1", order.get("channel_order_id").asString)
        assertEquals("role-1", order.get("role_id").asString)
        assertEquals("chest", order.get("extension_param").asString)
        assertTrue(BillingClient.getOwnedPurchases().isEmpty())
        assertTrue(BillingClient.getConsumedPurchases().single().isAcknowledged)
        host.pump(200)
        assertTrue(host.top() is GameActivity)

        // pending: the order stays cached, unfinished
        BillingClient.setNextPurchase(purchase("GPA.2", "gems_980", "token-2", 4))
        assertEquals("The purchase is pending", rejection(GameKitBridge.purchase("gems_980", null)))
        val cached = Globals.gameEngine!!.paymentOrderStorage
        assertEquals(1, cached.allKeys().count { it.startsWith("pay_order_") })
        val pending = orders.values.single { it.get("product_id").asString == "gems_980" }
        assertEquals("created", pending.get("status").asString)

        // the store's payment completes; the next start completes the order
        GameKitApi.recordStorePurchase(server.store(), "token-2", "gems_980")
        GameKitBridge.gameKitCore = null
        GameKitBridge.init(RuntimeEnvironment.getApplication(), false, Language.ENGLISH)
        waitFor { BillingClient.getOwnedPurchases().isEmpty() && cached.allKeys().none { it.startsWith("pay_order_") } }
        assertEquals("delivered", pending.get("status").asString)
        assertEquals(listOf("token-1", "token-2"), BillingClient.getConsumedPurchases().map { it.purchaseToken })

        // a web channel beside the store's (the game's configuration asks for it): the chooser lists both, web opens the
        // order's pay page; closed unpaid, the purchase rejects as not delivered, and one the test delivered resolves
        GameKitApi.gameConfig(server.store(), "gamekit_demo").addProperty("web_pay_allowed", true)
        val payOnWeb = { deliver: Boolean ->
            val purchase = GameKitBridge.purchase("gems_60", null)
            waitFor { host.find("google") != null && host.find("web") != null }
            host.run(":click web")
            waitFor { host.top() is GameKitWebActivity }
            val url = host.top()!!.intent.getStringExtra("url")!!
            assertTrue(url.startsWith(server.baseUrl() + "/pay?order_id="))
            if (deliver) GameKitApi.deliverOrder(server.store(), url.substringAfter("order_id=").substringBefore("&"))
            host.run(":back")
            purchase
        }
        assertTrue(rejection(payOnWeb(false))!!.endsWith(" is created"))
        assertEquals("delivered", orders.getValue(value(payOnWeb(true)).orderId).get("status").asString)
    }

    private fun purchase(orderId: String, productId: String, token: String, state: Int) = Purchase(
        """{"orderId":"$orderId","productId":"$productId","purchaseToken":"$token","purchaseTime":1700000000000,""" +
            """"purchaseState":$state,"acknowledged":false}""", "signature-$token")

    private fun <T> value(promise: PromiseInterface<T>): T = host.value(promise, 60_000)

    private fun rejection(promise: PromiseInterface<*>): String? = host.rejection(promise, 60_000)

    private fun waitFor(condition: () -> Boolean) = host.waitFor(60_000, condition)
}
