/*
 * An abstract base for store billing that supplies the shared user-facing steps of a purchase:
 * opening the channel picker or web payment screen, showing toasts for payment states, and showing
 * dialogs that settle a caller's Promise when the user taps a button. Screen and dialog work
 * relies on ActivityUtil.currentActivity. The channel picker and web purchase return a rejected
 * promise when there is no current activity. startStorePurchase only hands back the protected
 * startPurchasePromise, so a subclass has to assign it before the purchase flow calls that method.
 * Dialogs are built on the main dispatcher, so they appear after the calling method has already
 * returned.
 */
package com.welviza.gamekit.android.payment

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import com.welviza.gamekit.R
import com.welviza.gamekit.android.activity.GameKitPaymentChannelActivity
import com.welviza.gamekit.android.activity.GameKitWebActivity
import com.welviza.gamekit.android.utils.ActivityUtil
import com.welviza.gamekit.android.utils.DialogUtil
import com.welviza.gamekit.android.utils.ToastUtil
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.payment.PaymentHandlerInterface
import com.welviza.gamekit.payment.entities.PayChannel
import com.welviza.gamekit.payment.entities.PayOrder
import com.welviza.gamekit.payment.entities.PaymentProcessToastType
import com.welviza.gamekit.utils.AppStoreInterface
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class GameKitBilling : PaymentHandlerInterface, AppStoreInterface {

    /**
     * Shared with subclasses, which assign it. startStorePurchase and
     * isStartPurchasePromiseInitialized read it, and a null value means no store purchase can be
     * started.
     */
    protected var startPurchasePromise: Promise<PayOrder>? = null

    fun isStartPurchasePromiseInitialized(): Boolean {
        return startPurchasePromise != null
    }

    override fun showChannelListView(channelList: List<PayChannel>): PromiseInterface<PayChannel> {
        // The returned promise comes from the channel activity when a current activity exists.
        // Otherwise the caller gets an already rejected promise, and no screen opens.
        return ActivityUtil.currentActivity?.let { GameKitPaymentChannelActivity.startSelf(it, channelList) }
            ?: Promise.rejectedPromise(Throwable("current activity is null"))
    }

    override fun startWebPurchase(url: String): PromiseInterface<Unit> {
        return ActivityUtil.currentActivity?.let { GameKitWebActivity.startSelf(it, url, false, true, true) }
            ?: Promise.rejectedPromise(Throwable("current activity is null"))
    }

    override fun startStorePurchase(order: PayOrder): PromiseInterface<PayOrder> {
        // Every call returns the same stored promise whatever order is passed, or a rejected one
        // while the field is null.
        return startPurchasePromise ?: Promise.rejectedPromise(Throwable("startPurchasePromise is null"))
    }

    override fun promptToast(type: PaymentProcessToastType, order: PayOrder) {
        // Only the listed types show a toast, and any other type falls into the empty else. The
        // _OLD variants and CONSUME_FAILED_CONNECT_CUSTOMER insert the order id into their message
        // through replaceOrderText.
        when (type) {
            // 购买正在处理中
            PaymentProcessToastType.PURCHASED_STATUS_PENDING -> ToastUtil.showL(R.string.gamekit_payment_notice8)
            PaymentProcessToastType.PURCHASED_STATUS_PENDING_OLD -> ToastUtil.showL(replaceOrderText(R.string.gamekit_order_error_100002, order.orderId))
            PaymentProcessToastType.ACKNOWLEDGED_FAILED_OLD -> ToastUtil.showL(replaceOrderText(R.string.gamekit_order_error_100003, order.orderId))
            PaymentProcessToastType.VERIFY_FAILED_OLD -> ToastUtil.showL(replaceOrderText(R.string.gamekit_order_error_100004, order.orderId))
            // 验证失败
            PaymentProcessToastType.VERIFY_FAILED -> ToastUtil.showL(R.string.gamekit_verification_failed)
            // 上报失败,请联系客服
            PaymentProcessToastType.CONSUME_FAILED_CONNECT_CUSTOMER -> ToastUtil.showL(replaceOrderText(R.string.gamekit_old_order_error_10007, order.orderId))
            // 继续完成消耗
            PaymentProcessToastType.CONSUME_SUCCESS_CONTINUE -> ToastUtil.showL(R.string.gamekit_detail_uncomplete_order)
            else -> {}
        }
    }

    /**
     * Uses the showDialog defaults: try-again and close labels with the verification-failed
     * message. Try again resolves p, close rejects it with "User cancel", and each button
     * dismisses the dialog first.
     */
    fun verifyOrder(p: Promise<Unit>) {
        showDialog({
            it.dismiss()
            p.resolve(Unit)
        }, {
            it.dismiss()
            p.reject(Throwable("User cancel"))
        })
    }

    fun checkDelivery(p: Promise<Unit>) {
        showDialog({
            it.dismiss()
            p.resolve(Unit)
        }, {
            it.dismiss()
            p.reject(Throwable("User cancel"))
        }, R.string.gamekit_try_again, R.string.gamekit_close, R.string.gamekit_order_status_error)
    }

    /**
     * A close text of 0 hides the cancel button, so OK is the only button and p can only be
     * resolved.
     */
    fun pendingNotice(p: Promise<Unit>) {
        showDialog({
            it.dismiss()
            p.resolve(Unit)
        }, {
            it.dismiss()
            p.reject(Throwable("User cancel"))
        }, R.string.gamekit_ok, 0, R.string.gamekit_payment_notice8)
    }

    private fun showDialog(
        retryClick: (AlertDialog) -> Unit,
        closeClick: (AlertDialog) -> Unit,
        retryText: Int = R.string.gamekit_try_again,
        closeText: Int = R.string.gamekit_close,
        contentText: Int = R.string.gamekit_verification_failed
    ) {
        mdebug("GameKitBilling showDialog ${ActivityUtil.currentActivity}")
        // Each call creates a new main-thread scope, so callers on any thread can use it. The
        // dialog is built asynchronously after launch returns.
        CoroutineScope(Dispatchers.Main).launch {
            AlertDialog.Builder(ActivityUtil.currentActivity).create().apply dialog@{
                // The dialog is shown before setContentView, and the findViewById calls below then
                // find the views of that custom layout inside the shown dialog.
                show()
                setContentView(R.layout.gamekit_common_dialog_notitle)
                setCanceledOnTouchOutside(false)
                // With outside touches and back presses ignored, only the two buttons can dismiss
                // the dialog and settle the promise.
                setCancelable(false)
                // retry button
                findViewById<TextView>(R.id.gamekit_common_dialog_notitle_sure).apply {
                    text = ActivityUtil.currentActivity?.getString(retryText).orEmpty()
                    setOnClickListener { retryClick.invoke(this@dialog) }
                }
                // cancel button, hidden when no close text is given
                findViewById<TextView>(R.id.gamekit_common_dialog_notitle_cancel).apply {
                    // 0 is taken as "no resource" and hides the button. Any other value is treated
                    // as a string resource id.
                    if (closeText == 0) {
                        visibility = View.GONE
                    } else {
                        visibility = View.VISIBLE
                        text = ActivityUtil.currentActivity?.getString(closeText)
                        setOnClickListener { closeClick.invoke(this@dialog) }
                    }
                }
                findViewById<TextView>(R.id.gamekit_common_dialog_notitle_content).text = ActivityUtil.currentActivity?.getString(contentText)
            }
        }
    }

    /**
     * With no current activity, p is rejected immediately. Otherwise p is resolved in then once
     * the verify dialog's promise goes through, and the dialog's result value is not used.
     */
    fun showAntiAddictionDialog(@StringRes id: Int, p: Promise<Unit>) {
        ActivityUtil.currentActivity?.let {
            DialogUtil.showVerifyDialog(it.getString(id)).then {
                p.resolve(Unit)
            }
        } ?: p.reject(Throwable("current activity is null"))
    }

    /**
     * Unlike the overload above, no activity check happens here, and p is resolved only through
     * the verify dialog's then.
     */
    fun showAntiAddictionDialog(content: String, p: Promise<Unit>) {
        DialogUtil.showVerifyDialog(content).then {
            p.resolve(Unit)
        }
    }

    /**
     * Example: "Order XXXX is pending" with orderText "A17" becomes "Order A17 is pending". Text
     * without the placeholder is returned as is, and with no current activity the result is an
     * empty string.
     */
    private fun replaceOrderText(@StringRes textId: Int, orderText: String): String {
        val text = ActivityUtil.currentActivity?.getString(textId).orEmpty()
        if (text.contains("XXXX")) {
            return text.replace("XXXX", orderText)
        } else {
            return text
        }
    }
}
