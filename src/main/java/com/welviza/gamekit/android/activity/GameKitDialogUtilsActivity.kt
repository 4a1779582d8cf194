/*
 * Shows one of two blocking dialogs in an activity of its own and reports the player's answer
 * through a promise kept in the companion object. showDialog stores a fresh pending promise and
 * then starts this activity with the type extra. onCreate reads that extra and builds the matching
 * dialog. Every button ends in settle, which settles the stored promise at most once and finishes
 * the activity. Only the promise from the latest showDialog call is kept, so a second call before
 * the first is answered replaces it.
 */
package com.welviza.gamekit.android.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.welviza.gamekit.R
import com.welviza.gamekit.android.utils.ActivityUtil
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface

/**
 * GameKit's notices as a screen of their own over the game: the agreement to accept (resolves on
 * agree, rejects on disagree) and the notice to link the account (resolves when closed; "link"
 * opens the linked-accounts screen).
 */
class GameKitDialogUtilsActivity : GameKitBaseActivity() {

    companion object {
        const val TYPE_CONNECT_NOTICE = 1
        const val TYPE_AGREEMENT = 2
        private const val TYPE = "type"

        private var activityPromise: Promise<Unit>? = null

        fun showDialog(type: Int): PromiseInterface<Unit> {
            val activity = ActivityUtil.currentActivity
                ?: return Promise.rejectedPromise(Throwable("current activity is null"))
            val promise = Promise<Unit>()
            // Stored before startActivity so that the new activity's buttons find this promise
            // when they call settle.
            activityPromise = promise
            activity.startActivity(Intent(activity, GameKitDialogUtilsActivity::class.java).putExtra(TYPE, type))
            return promise
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Not cancelable, so back or a tap outside cannot dismiss the dialog and leave the promise
        // pending; only the buttons end it.
        val builder = AlertDialog.Builder(this).setCancelable(false)
        // Any type other than TYPE_CONNECT_NOTICE, including a missing extra, shows the agreement.
        if (intent.getIntExtra(TYPE, TYPE_AGREEMENT) == TYPE_CONNECT_NOTICE) {
            builder.setMessage(R.string.gamekit_connect_notice)
                .setPositiveButton(R.string.gamekit_connect) { _, _ ->
                    startActivity(Intent(this, GameKitAccountInfoActivity::class.java))
                    // Connecting also resolves with no error, so the caller cannot tell which of
                    // the two buttons was pressed.
                    settle(null)
                }
                .setNegativeButton(R.string.gamekit_close) { _, _ -> settle(null) }
        } else {
            builder.setTitle(R.string.gamekit_agreement_title).setMessage(R.string.gamekit_agreement_content)
                .setPositiveButton(R.string.gamekit_agree) { _, _ -> settle(null) }
                .setNegativeButton(R.string.gamekit_disagree) { _, _ -> settle(Throwable(getString(R.string.gamekit_disagree))) }
        }
        builder.show()
    }

    private fun settle(error: Throwable?) {
        // The PENDING check keeps a second settle from touching a promise that is already resolved
        // or rejected.
        activityPromise?.takeIf { it.state == PromiseInterface.PromiseState.PENDING }?.let {
            if (error == null) it.resolve(Unit) else it.reject(error)
        }
        finish()
    }
}
