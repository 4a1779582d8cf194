/*
 * Starts a purchase for a product id and reports its outcome through a promise returned to the
 * caller. startSelf stores that promise in the companion object and launches this activity.
 * onCreate then runs the purchase through the SDK core, settles the stored promise from its
 * callbacks, and closes the activity. Because the promise is static state, it links the caller to
 * whichever instance of this activity runs next.
 */
package com.welviza.gamekit.android.activity

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.welviza.gamekit.R
import com.welviza.gamekit.android.utils.CallbackManager
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.payment.entities.PaymentPackage
import com.welviza.gamekit.payment.entities.PurchaseEvent
import com.welviza.gamekit.payment.entities.PurchaseResult
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface

/**
 *@description:  支付请求页面
 */
class GameKitPaymentCallActivity : GameKitBaseActivity() {
    private var gameProductId = ""
    private var gameExtension = ""

    companion object {
        /**
         * Only one pending purchase is tracked. A second startSelf replaces the promise before the
         * first is settled, and the field is not cleared after use.
         */
        private var activityPromise: Promise<PurchaseResult>? = null
        fun startSelf(
            activity: Activity,
            productId: String,
            extensionParam: String?
        ): PromiseInterface<PurchaseResult> {
            val promise = Promise<PurchaseResult>()
            // The promise is stored before the activity starts, so onCreate finds it when the
            // purchase settles.
            activityPromise = promise
            activity.startActivity(
                Intent().setClass(
                    activity,
                    GameKitPaymentCallActivity::class.java
                ).putExtra("gameProductId", productId)
                    .putExtra("gameExtension", extensionParam)
            )
            return promise
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val kitCore = GameKitBridge.gameKitCore
        if (kitCore != null) {
            // A missing extra and a null extensionParam both become an empty string.
            gameProductId = this.intent.extras?.getString("gameProductId", "") ?: ""
            gameExtension = this.intent.extras?.getString("gameExtension", "") ?: ""
            setContentView(R.layout.gamekit_empty)

            isShowLoadingOverlay(true)
            val paymentPackage = PaymentPackage(gameProductId)
            paymentPackage.extensionParam = gameExtension
            // The purchase is requested with PurchaseEvent.DELIVERED, and its result or error is
            // relayed unchanged to the caller's promise.
            kitCore.purchase(paymentPackage, PurchaseEvent.DELIVERED).apply {
                then { _, result ->
                    activityPromise?.resolve(result)
                }
                otherwise { _, error ->
                    activityPromise?.reject(error)
                }
                // Runs after either branch, so the overlay is hidden and the activity closes
                // whether the purchase succeeded or failed.
                eventually {
                    isShowLoadingOverlay(false)
                    finish()
                }
            }
        } else {
            // Without a core, the caller's promise is rejected at once, no layout is set, and no
            // purchase is attempted.
            activityPromise?.reject(Throwable("gamekit sdk not init"))
            finish()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Activity results received here are handed on to CallbackManager unchanged.
        CallbackManager.onActivityResult(requestCode, resultCode, data)
    }


}
