/*
 * Lets the player pick a payment channel in a dialog shown by a dedicated activity, and returns
 * the choice through a promise. startSelf saves the promise and the channel list in the companion
 * object and then starts the activity. onCreate lists the channels. A pick, the cancel button or
 * cancelling the dialog all go through settle, which settles the promise once and finishes.
 * onDestroy rejects a promise that is still pending when the activity finishes by some other
 * route.
 */
package com.welviza.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.welviza.gamekit.R
import com.welviza.gamekit.payment.entities.PayChannel
import com.welviza.gamekit.payment.exceptions.OperationCancelReason
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface

/**
 * The payment channel list: the player picks one of the package's channels. The promise resolves
 * with the chosen channel, or rejects with a cancel reason when the list is closed without one.
 */
class GameKitPaymentChannelActivity : GameKitBaseActivity() {

    companion object {
        private var activityPromise: Promise<PayChannel>? = null
        private var channels: List<PayChannel> = listOf()

        fun startSelf(activity: Activity, channelList: List<PayChannel>): PromiseInterface<PayChannel> {
            val promise = Promise<PayChannel>()
            activityPromise = promise
            channels = channelList
            activity.startActivity(Intent(activity, GameKitPaymentChannelActivity::class.java))
            return promise
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copied into a local so that the index passed to the click handler always refers to the
        // list the dialog was built from.
        val list = channels
        AlertDialog.Builder(this)
            .setTitle(R.string.gamekit_payment_channel_title)
            .setItems(list.map { it.name.ifEmpty { it.code } }.toTypedArray()) { _, which -> settle(list[which], null) }
            .setNegativeButton(R.string.gamekit_cancel) { _, _ -> settle(null, OperationCancelReason("The purchase was cancelled")) }
            .setOnCancelListener { settle(null, OperationCancelReason("The purchase was cancelled")) }
            .show()
    }

    private fun settle(channel: PayChannel?, error: Throwable?) {
        activityPromise?.takeIf { it.state == PromiseInterface.PromiseState.PENDING }?.let {
            // A null channel with no error still rejects, with a plain OperationCancelReason.
            if (channel != null) it.resolve(channel) else it.reject(error ?: OperationCancelReason())
        }
        finish()
    }

    /**
     * The isFinishing check below skips a destroy that only recreates the activity, so a
     * recreation does not cancel the purchase.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Closed any other way: the purchase does not wait forever.
        if (isFinishing) activityPromise?.takeIf { it.state == PromiseInterface.PromiseState.PENDING }
            ?.reject(OperationCancelReason("The purchase was cancelled"))
    }
}
