package com.welviza.gamekit.android.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface

/**
 * A GameKit web page (customer service, account pages, agreements, web purchase). The promise
 * resolves when the player leaves the page.
 */
class GameKitWebActivity : GameKitBaseActivity() {

    companion object {
        private const val URL = "url"
        private const val IS_EXIT = "isExit"
        private const val IS_PAYMENT = "isPayment"
        private const val FULL_SCREEN = "fullScreen"
        private const val OVERVIEW = "overview"

        private var activityPromise: Promise<Unit>? = null

        /**
         * @param isExit leaving the page also closes GameKit's screens and the game's activity
         *   (a blocked player after customer service)
         * @param isPayment a web purchase: the page is the payment flow
         * @param fullScreen the page covers the whole screen
         * @param overview the page is zoomed out to its full width
         */
        fun startSelf(
            activity: Activity,
            url: String,
            isExit: Boolean = false,
            isPayment: Boolean = false,
            fullScreen: Boolean = false,
            overview: Boolean = false,
        ): PromiseInterface<Unit> {
            val promise = Promise<Unit>()
            activityPromise = promise
            activity.startActivity(
                Intent(activity, GameKitWebActivity::class.java).putExtra(URL, url).putExtra(IS_EXIT, isExit)
                    .putExtra(IS_PAYMENT, isPayment).putExtra(FULL_SCREEN, fullScreen).putExtra(OVERVIEW, overview)
            )
            return promise
        }
    }

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        if (intent.getBooleanExtra(OVERVIEW, false)) {
            webView.settings.loadWithOverviewMode = true
            webView.settings.useWideViewPort = true
        }
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra(URL) ?: "")
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isFinishing) {
            activityPromise?.let { if (it.state == PromiseInterface.PromiseState.PENDING) it.resolve(Unit) }
            if (intent.getBooleanExtra(IS_EXIT, false)) {
                GameKitBridge.exitSdkActivity()
                GameKitBridge.currentActivity?.takeIf { it !== this }?.finishAffinity()
            }
        }
    }
}
