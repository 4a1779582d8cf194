/*
 * Implements GameKit's engine interface for Android and moves every outside result onto the main
 * looper through onMain. HTTP replies, timer ticks and ping or traceroute results arrive there
 * from OkHttp threads, the handler or worker threads. Storage is four MMKV files plus package
 * settings, and the session file is wiped when the engine is built. Prompts that need the top
 * activity go through withActivity, which rejects when there is none; others call DialogUtil
 * directly.
 */
package com.welviza.gamekit.android.utils

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.facebook.appevents.AppEventsLogger
import com.google.firebase.analytics.FirebaseAnalytics
import com.tencent.mmkv.MMKV
import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.R
import com.welviza.gamekit.WebURLKit
import com.welviza.gamekit.android.activity.GameKitDialogUtilsActivity
import com.welviza.gamekit.android.activity.GameKitFragmentLoginActivity
import com.welviza.gamekit.android.payment.GameKitBillingFactory
import com.welviza.gamekit.android.payment.WebBilling
import com.welviza.gamekit.entities.Deregister
import com.welviza.gamekit.entities.LoginHistory
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.http.HttpMethod
import com.welviza.gamekit.http.RestfulHttpEngine
import com.welviza.gamekit.http.RestfulHttpPromise
import com.welviza.gamekit.http.RestfulHttpRequest
import com.welviza.gamekit.http.RestfulHttpResponse
import com.welviza.gamekit.logging.minfo
import com.welviza.gamekit.logging.mwarning
import com.welviza.gamekit.payment.PaymentHandlerInterface
import com.welviza.gamekit.payment.entities.PayChannel
import com.welviza.gamekit.payment.entities.PayChannelType
import com.welviza.gamekit.reasons.AgeAntiAddictionReason
import com.welviza.gamekit.reasons.WillReachMaxTimeAntiAddictionReason
import com.welviza.gamekit.storage.MutableKVStorage
import com.welviza.gamekit.storage.ReadonlyKVStorage
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface
import com.welviza.gamekit.utils.TimerEngine
import com.welviza.gamekit.utils.ToolFunctionInterface
import com.welviza.gamekit.utils.Waitable
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

/**
 * GameKit's Android side: HTTP over OkHttp, the clock and every callback on the main looper (the
 * SDK thread), storage on MMKV, the store's payment handler, and the views and prompts through
 * GameKit's screens and DialogUtil.
 */
class GameKitEngine : GameKitEngineInterface {

    /**
     * Shared by onMain, the timer and the HTTP callbacks, so all their work runs on one queue in
     * post order.
     */
    private val main = Handler(Looper.getMainLooper())

    private fun onMain(block: () -> Unit) {
        // On the main thread the block runs at once, inside the caller; from any other thread it
        // is posted and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
    }

    override val httpEngine: RestfulHttpEngine = OkHttpEngine()

    override val timer: TimerEngine = MainLooperTimer()

    override val toolFunctions: ToolFunctionInterface = AndroidToolFunctions()

    override val isEnterBack: Boolean
        get() = GameKitBridge.isEnterBack

    override val packageSettings: ReadonlyKVStorage = ReadonlyStorage()

    /**
     * Each storage has its own MMKV id, so wiping the session file leaves event logs, payment
     * orders and persistent data untouched.
     */
    override val eventLogStorage: MutableKVStorage = MMKVStorage("gamekit_event_log")
    override val paymentOrderStorage: MutableKVStorage = MMKVStorage("gamekit_payment_order")
    /** This run's data: emptied when the engine starts. */
    override val sessionStorage: MutableKVStorage = MMKVStorage("gamekit_session").apply { allKeys().forEach { remove(it) } }
    override val persistentStorage: MutableKVStorage = MMKVStorage("gamekit_persistent")

    /** The store named by the store_code setting; a store without its module here pays on the web. */
    override val paymentHandler: PaymentHandlerInterface by lazy {
        // Built on first use, not at engine start; an unknown store_code or a factory that throws
        // falls back to web billing.
        try {
            GameKitBillingFactory(PayChannelType.getEnumByValue(packageSettings.get("store_code"))).getInstance()
        } catch (e: Exception) {
            mwarning("paymentHandler: ${e.message}, web purchase")
            WebBilling()
        }
    }

    /** Game Center is Apple's; Android has none. */
    override fun startGameCenterLogin(): PromiseInterface<Player> =
        Promise.rejectedPromise(Throwable("Game Center is not available on Android"))

    /** Web channels always; a store channel only where its billing module is in the app. */
    override fun checkAndFilterChannels(channelList: List<PayChannel>): List<PayChannel> =
        channelList.filter {
            // The `||` short-circuits, so WEB channels never reach the class check and the empty
            // WEB branch only completes the when; a GOOGLE channel stays only if
            // com.welviza.gamekit.support.GoogleBilling loads.
            it.type == PayChannelType.WEB || ClazzUtil.checkClazz(
                "com.welviza.gamekit.support." + when (it.type) {
                    PayChannelType.GOOGLE -> "GoogleBilling"
                    PayChannelType.QOOAPP -> "QooappBilling"
                    PayChannelType.ONESTORE -> "OneStoreBilling"
                    PayChannelType.HUAWEI -> "HuaWeiBilling"
                    PayChannelType.SAMSUNG -> "SamsungBilling"
                    PayChannelType.XIAOMI -> "XiaoMiBilling"
                    PayChannelType.WEB -> ""
                }
            )
        }

    override fun firstLoginSuccess(player: Player) {
        minfo("GameKit: first login of this run, player ${player.playerId}")
    }

    /** Init done: the first-activity events (sdk_init_done, channel) go out once an activity runs. */
    override fun sdkInitSuccess() {
        minfo("GameKit: init success")
        // Checked on the main looper; with no activity yet, nothing is sent from here.
        onMain { if (GameKitBridge.currentActivity != null) GameKitBridge.onFirstActivityCreated() }
    }

    /**
     * The promise exists before the hop to the main looper, so callers on any thread get it at
     * once; the block then runs on the main thread with the top activity, or the promise is
     * rejected with "current activity is null".
     */
    private fun <T> withActivity(block: (Activity) -> PromiseInterface<T>): PromiseInterface<T> {
        val promise = Promise<T>()
        onMain {
            ActivityUtil.currentActivity?.let { block(it).takeDelegation(promise) }
                ?: promise.reject(Throwable("current activity is null"))
        }
        return promise
    }

    override fun showLoginHistory(loginHistories: Array<LoginHistory>): PromiseInterface<Player> =
        withActivity { GameKitFragmentLoginActivity.showLoginHistory(it) }

    override fun promptAutoLogin(loginHistory: LoginHistory): PromiseInterface<Player> =
        withActivity { GameKitFragmentLoginActivity.showLoginHistory(it) }

    override fun showLoginView(): PromiseInterface<Player> =
        withActivity { GameKitFragmentLoginActivity.showLogin(it, null) }

    override fun showQuickLoginView(): PromiseInterface<Player> =
        withActivity { GameKitFragmentLoginActivity.quickLogin(it) }

    /**
     * The lambda ignores the activity, but withActivity still rejects when none is on top.
     */
    override fun showConfirmAgreementView(): PromiseInterface<Unit> =
        withActivity { GameKitDialogUtilsActivity.showDialog(GameKitDialogUtilsActivity.TYPE_AGREEMENT) }

    override fun showConnectNoticeView(): PromiseInterface<Unit> =
        withActivity { GameKitDialogUtilsActivity.showDialog(GameKitDialogUtilsActivity.TYPE_CONNECT_NOTICE) }

    override fun promptActivateAccount(playerToken: String): PromiseInterface<Unit> =
        DialogUtil.promptActivateAccount(playerToken)

    override fun promptNetworkError() {
        ToastUtil.showL(R.string.gamekit_reason_network_error)
    }

    /**
     * IP, device and player blocks make the same dialog call with the customer-service URL and
     * differ only in the message resource.
     */
    override fun promptIPBlock(expToken: String): PromiseInterface<Unit> =
        DialogUtil.showBlocked(WebURLKit.getCustomerServiceUrl(), R.string.gamekit_ip_blocked, null, null, true)

    override fun promptDeviceBlock(expToken: String): PromiseInterface<Unit> =
        DialogUtil.showBlocked(WebURLKit.getCustomerServiceUrl(), R.string.gamekit_device_blocked, null, null, true)

    override fun promptPlayerBlock(expToken: String): PromiseInterface<Unit> =
        DialogUtil.showBlocked(WebURLKit.getCustomerServiceUrl(), R.string.gamekit_player_blocked, null, null, true)

    override fun promptPlayerTokenExpired(): PromiseInterface<Unit> =
        withActivity { DialogUtil.showLogin(it) }

    override fun promptAccountDeletion(deregister: Deregister): PromiseInterface<Unit> =
        DialogUtil.showAccountDeletionDialog(deregister)

    override fun promptVerifyRealName(reason: Throwable): PromiseInterface<Unit> =
        DialogUtil.showRealName(reason.message ?: "", true)

    /** A warning (age notice, limit near) only informs; a reached limit ends the game. */
    override fun promptAntiAddiction(reason: Throwable): PromiseInterface<Unit> =
        if (reason is AgeAntiAddictionReason || reason is WillReachMaxTimeAntiAddictionReason) {
            // Only these two reason classes get the verify dialog; any other Throwable goes to
            // showExit, and a null message shows as "".
            DialogUtil.showVerifyDialog(reason.message ?: "")
        } else {
            DialogUtil.showExit(reason.message ?: "")
        }

    /** The advertising-id prompt is iOS's (IDFA); Android has none. */
    override fun promptIDFA(): PromiseInterface<Unit> = Promise.rejectedPromise(Throwable("IDFA is not available on Android"))

    /**
     * Int, Long, Double, Float and Boolean keep their types; any other value is stored as its
     * toString, so a List becomes "[a, b]".
     */
    private fun bundleOf(params: Map<String, Any>): Bundle = Bundle().apply {
        params.forEach { (k, v) ->
            when (v) {
                is Int -> putInt(k, v)
                is Long -> putLong(k, v)
                is Double -> putDouble(k, v)
                is Float -> putFloat(k, v)
                is Boolean -> putBoolean(k, v)
                else -> putString(k, v.toString())
            }
        }
    }

    override fun facebookLogEvent(name: String, params: Map<String, Any>) {
        // Without an application, the event is dropped without a log.
        val app = GameKitBridge.application ?: return
        AppEventsLogger.newLogger(app).logEvent(name, bundleOf(params))
    }

    override fun firebaseLogEvent(name: String, params: Map<String, Any>) {
        val app = GameKitBridge.application ?: return
        FirebaseAnalytics.getInstance(app).logEvent(name, bundleOf(params))
    }

    override fun adjustLogEvent(eventToken: String, params: Map<String, Any>) {
        val event = AdjustEvent(eventToken)
        // Every parameter goes to Adjust as a string, so 3 is sent as "3".
        params.forEach { (k, v) -> event.addCallbackParameter(k, v.toString()) }
        Adjust.trackEvent(event)
    }

    override fun adjustLogRevenue(eventToken: String, amount: Double, currency: String, orderId: String) {
        val event = AdjustEvent(eventToken)
        event.setRevenue(amount, currency)
        event.setOrderId(orderId)
        Adjust.trackEvent(event)
    }

    /** One MMKV file per storage. */
    private class MMKVStorage(id: String) : MutableKVStorage {
        /**
         * SINGLE_PROCESS_MODE opens the file for this process only.
         */
        private val kv = MMKV.mmkvWithID(id, MMKV.SINGLE_PROCESS_MODE)
        /**
         * A missing key and a stored empty string both read as "".
         */
        override fun get(key: String): String = kv.decodeString(key, "") ?: ""
        override fun set(key: String, data: String) {
            kv.encode(key, data)
        }
        override fun remove(key: String) {
            kv.encode(key, null as String?)
        }
        /**
         * A null key list becomes an empty array, so the session wipe at construction also works
         * on a new file.
         */
        override fun allKeys(): Array<String> = kv.allKeys() ?: arrayOf()
    }

    /** OkHttp with each request's timeout; the promise settles on the main looper. */
    private inner class OkHttpEngine : RestfulHttpEngine {
        /**
         * The base client; each send derives a client from it with the request's timeouts, and
         * newBuilder shares its connection pool and dispatcher.
         */
        private val client = OkHttpClient()

        override fun send(request: RestfulHttpRequest, promise: RestfulHttpPromise) {
            val builder = Request.Builder().url(request.uri)
            request.headers.forEach { (k, v) -> builder.header(k, v) }
            // A body is built only when the request has one, typed by the parsed
            // request.contentType.
            val body = request.body?.let { RequestBody.create(MediaType.parse(request.contentType), it) }
            when (request.method) {
                HttpMethod.GET -> builder.get()
                // OkHttp requires a body for POST, PUT and PATCH, so a request without one sends
                // an empty body; DELETE accepts null and GET never uses the body.
                HttpMethod.POST -> builder.post(body ?: RequestBody.create(null, ByteArray(0)))
                HttpMethod.PUT -> builder.put(body ?: RequestBody.create(null, ByteArray(0)))
                HttpMethod.PATCH -> builder.patch(body ?: RequestBody.create(null, ByteArray(0)))
                HttpMethod.DELETE -> builder.delete(body)
            }
            val timeout = request.timeoutInMillisecond
            // One value bounds the whole call, the connect and each read; with 5000 ms, a call
            // still running after 5 s fails through onFailure.
            client.newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS)
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .build().newCall(builder.build()).enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        // An unreachable network rejects with a blank message.
                        val reason = if (e is UnknownHostException || e is ConnectException || e is NoRouteToHostException) Throwable("") else e
                        onMain { promise.reject(reason) }
                    }

                    override fun onResponse(call: Call, response: Response) {
                        val result = response.use {
                            // The body is read inside use, which closes the response; each header
                            // name maps to one value, OkHttp's header() giving the last when a
                            // name repeats.
                            RestfulHttpResponse(it.code(), it.body()?.string() ?: "", it.headers().names().associateWith { n -> it.header(n) ?: "" })
                        }
                        // Resolves for every status code, 4xx and 5xx included; only transport
                        // failures reject.
                        onMain { promise.resolve(result) }
                    }
                })
        }
    }

    /** Ticks every 10 seconds on the main looper. */
    private inner class MainLooperTimer : TimerEngine {
        private val blocks = mutableListOf<() -> Unit>()
        /**
         * The list is copied before the run, so a block that registers another during a tick
         * doesn't break iteration; the runnable then reposts itself 10 s later.
         */
        private val tick = object : Runnable {
            override fun run() {
                blocks.toList().forEach { it() }
                main.postDelayed(this, 10_000)
            }
        }

        override fun event(block: () -> Unit) {
            blocks.add(block)
        }

        override fun resume() {
            // Removing pending ticks first keeps a single tick chain however often resume is
            // called; the next tick comes 10 s after the call.
            main.removeCallbacks(tick)
            main.postDelayed(tick, 10_000)
        }

        override fun schedule(task: () -> Unit) {
            // Posted even from the main thread, so the task runs after the current message rather
            // than inside the caller.
            main.post(task)
        }
    }

    /** base64, and ping/traceroute through the device's tools on a worker thread. */
    private inner class AndroidToolFunctions : ToolFunctionInterface {
        /**
         * Input that Base64 rejects yields null; decoded bytes are read as UTF-8.
         */
        override fun decodeBase64(s: String): String? = try {
            String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            null
        }

        override fun netPing(count: Int, target: String, resolve: (List<String>) -> Unit): Waitable =
            work(resolve) { run(listOf("ping", "-c", count.toString(), target)) }

        /**
         * traceroute where the device has it, else ping with a growing TTL; the hops' addresses
         * ("*" for none) and then the target's address, as NetworkDetectService reads them.
         */
        override fun netTraceroute(target: String, port: String, maxHop: Int, resolve: (List<String>) -> Unit): Waitable =
            work(resolve) {
                // -n keeps hops numeric for the regexes, -m caps them at maxHop, and -p is added
                // only for a non-empty port.
                val args = mutableListOf("traceroute", "-n", "-m", maxHop.toString())
                if (port.isNotEmpty()) args += listOf("-p", port)
                val hops = mutableListOf<String>()
                var ip = ""
                try {
                    // ProcessBuilder.start throws IOException when the device has no traceroute,
                    // which sends control to the ping loop.
                    val out = run(args + target)
                    ip = targetAddress(out)
                    // drop(1) skips traceroute's header line; each hop line adds its first token
                    // after the hop number, "*" for a hop that didn't answer.
                    out.drop(1).forEach { line -> hopLine.find(line)?.let { hops += it.groupValues[1] } }
                } catch (e: IOException) {
                    for (ttl in 1..maxHop) {
                        // One ping per TTL from 1 to maxHop: a router at that distance answers
                        // with a "From" line, the target with a " bytes from " line.
                        val out = run(listOf("ping", "-n", "-c", "1", "-t", ttl.toString(), target))
                        if (ip.isEmpty()) ip = targetAddress(out)
                        val hop = out.firstOrNull { it.startsWith("From ") || it.contains(" bytes from ") }
                        // A TTL with neither line adds "*"; with maxHop 3 and answers only at TTL
                        // 1 and 3, hops become [A, "*", T].
                        hops += hop?.let { hopAddress.find(it)?.groupValues?.get(1) } ?: "*"
                        // A reply from the target ends the loop, so later TTLs aren't tried.
                        if (hop != null && hop.contains(" bytes from ")) break
                    }
                }
                // A missing hop list or target address yields an empty list; otherwise hops [A, B]
                // and target T give [A, B, T].
                if (hops.isEmpty() || ip.isEmpty()) emptyList() else hops + ip
            }

        /**
         * On "PING host (T) 56(84) bytes", find returns T, the first parenthesized match, not 84.
         */
        private val addressIn = "\\(([0-9a-fA-F.:]+)\\)".toRegex()
        /**
         * " 2  B  1.3 ms" gives B: leading spaces, the hop number, then the first non-space token.
         */
        private val hopLine = "^\\s*[0-9]+\\s+(\\S+)".toRegex()
        /**
         * The match must end on a hex digit, so in "64 bytes from T: icmp_seq=1" the colon is left
         * out and T is taken.
         */
        private val hopAddress = "[Ff]rom ([0-9a-fA-F.:]*[0-9a-fA-F])".toRegex()

        /** The target's address as the first line of ping's or traceroute's output gives it ("" for none). */
        private fun targetAddress(out: List<String>): String = out.firstOrNull()?.let { addressIn.find(it)?.groupValues?.get(1) } ?: ""

        private fun run(cmd: List<String>): List<String> {
            // stderr is merged into the returned lines, and the exit code is not checked.
            val p = ProcessBuilder(cmd).redirectErrorStream(true).start()
            val lines = p.inputStream.bufferedReader().readLines()
            p.waitFor()
            return lines
        }

        private fun work(resolve: (List<String>) -> Unit, job: () -> List<String>): Waitable {
            val t = Thread {
                // Any exception, including an IOException from the ping fallback, becomes one
                // line, its toString, instead of a failure.
                val lines = try {
                    job()
                } catch (e: Exception) {
                    listOf(e.toString())
                }
                // resolve runs on the main looper, once per call.
                onMain { resolve(lines) }
            }
            t.start()
            return object : Waitable {
                override fun await() = t.join()
            }
        }
    }
}
