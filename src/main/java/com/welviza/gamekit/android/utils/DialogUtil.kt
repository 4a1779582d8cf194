/*
 * Shows the SDK's modal AlertDialogs (expired login, blocked notice, forced exit, real-name form,
 * verification notice, delivery retry, account deletion, account activation) and returns a Promise
 * for each, which the dialog's buttons resolve or reject. Each public method creates its promise
 * at once and then launches a coroutine on Dispatchers.Main. That coroutine reads
 * ActivityUtil.currentActivity, in most methods after a 500 ms wait, and rejects with "current
 * activity is null" when there is none. Strings come from a context wrapped by
 * LanguageUtil.attachBaseContext. Custom layouts are passed to ThemeUtil.refreshAllView after the
 * dialog is shown. Companion fields keep a builder, view, dialog or promise alive while some
 * dialogs are on screen, so that a repeat call either rejects at once or updates the dialog
 * already showing instead of stacking a second one.
 */
package com.welviza.gamekit.android.utils

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import com.bumptech.glide.Glide
import com.welviza.gamekit.R
import com.welviza.gamekit.android.activity.GameKitWebActivity
import com.welviza.gamekit.android.view.IconFontTextView
import com.welviza.gamekit.databinding.GamekitAccountActivateNoticeBinding
import com.welviza.gamekit.databinding.GamekitAccountDeletionDialogNoticeBinding
import com.welviza.gamekit.entities.Deregister
import com.welviza.gamekit.entities.RestrictionRuleType
import com.welviza.gamekit.reasons.ReRealNameVerificationReason
import com.welviza.gamekit.tracking.GAAnalytics
import com.welviza.gamekit.utils.DataValidUtil
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 弹框工具类
 */
internal class DialogUtil {

    /**
     * The dialog fields below are written from coroutines on Dispatchers.Main and from button
     * callbacks, and they live as long as the process, not as long as any activity.
     */
    companion object {

        /**
         * Non-null while the login dialog is on screen. Both button handlers clear it, so a
         * showLogin call in that window rejects at once instead of opening a second dialog.
         */
        private var loginBuilder: AlertDialog.Builder? = null

        /**
         * The passed activity hosts the dialog, while its strings are localized from the current
         * top activity's base context. No delay is applied, unlike most other dialogs here. The
         * positive button exits the SDK activity and resolves. The negative button rejects.
         */
        fun showLogin(activity: Activity): PromiseInterface<Unit> {

            val promise = Promise<Unit>()

            CoroutineScope(Dispatchers.Main).launch {

                val topActivity = ActivityUtil.currentActivity

                if (topActivity != null) {

                    if (loginBuilder == null) {

                        val context = LanguageUtil.attachBaseContext(topActivity.baseContext)

                        // setCancelable(false) here and setCanceledOnTouchOutside(false) on the
                        // shown dialog block both back and outside taps, so a button press is the
                        // only way to close it and to settle the promise.
                        loginBuilder = AlertDialog.Builder(activity)
                            .setMessage(context.getString(R.string.gamekit_prompt_playertoken_invalid))
                            .setPositiveButton(R.string.gamekit_login_now) { dialog, _ ->

                                loginBuilder = null

                                dialog.dismiss()

                                GameKitBridge.exitSdkActivity()

                                // The promise is settled only while still PENDING, so a second
                                // callback for the same promise can never settle it twice.
                                if (promise.state == PromiseInterface.PromiseState.PENDING) {

                                    promise.resolve(Unit)
                                }
                            }
                            .setNegativeButton(context.getString(R.string.gamekit_cancel)) { dialog, _ ->

                                loginBuilder = null

                                dialog.dismiss()

                                if (promise.state == PromiseInterface.PromiseState.PENDING) {

                                    // The cancel rejection has no message, which sets it apart
                                    // from the "current activity is null" rejection below.
                                    promise.reject(Throwable())
                                }
                            }.setCancelable(false)

                        // show() returns the AlertDialog itself, and touch-outside cancelling can
                        // only be switched off on the dialog, not on the builder.
                        loginBuilder?.show()?.setCanceledOnTouchOutside(false)
                    }
                    else {

                        // A dialog from an earlier call is still showing. This call fails at once,
                        // and the earlier call's promise stays pending until its own buttons are
                        // tapped.
                        if (promise.state == PromiseInterface.PromiseState.PENDING) {

                            promise.reject(Throwable())
                        }
                    }
                }
                else {

                    promise.reject(Throwable("current activity is null"))
                }
            }

            return promise
        }

        /**
         * The close button runs onNegativeClick and rejects. The positive button resolves, opens
         * url in GameKitWebActivity with isExit, then runs onPositiveClick. No companion field
         * tracks this dialog, so each call shows its own.
         */
        fun showBlocked(
            url: String,
            messageId: Int,
            onPositiveClick: (() -> Unit)?,
            onNegativeClick: (() -> Unit)?,
            isExit: Boolean = false,
            positiveMessage: Int = 0
        ): PromiseInterface<Unit> {

            val promise = Promise<Unit>()

            CoroutineScope(Dispatchers.Main).launch {

                // The top activity is read after this wait, so the dialog attaches to whichever
                // activity is current 500 ms after the call, not at the call.
                delay(500)

                val topActivity = ActivityUtil.currentActivity

                if (topActivity != null) {

                    val context = LanguageUtil.attachBaseContext(topActivity.baseContext)

                    val builder = AlertDialog.Builder(topActivity)
                        .setMessage(context.getString(messageId))
                        .setNegativeButton(context.getString(R.string.gamekit_close)) { dialog, _ ->

                            dialog.dismiss()

                            onNegativeClick?.invoke()

                            if (promise.state == PromiseInterface.PromiseState.PENDING) {

                                promise.reject(Throwable())
                            }
                        }.setCancelable(false)

                    // positiveMessage 0 means the "contact service" label, added only when
                    // remoteConfig.supportAllowed is true. For example, 0 with supportAllowed null
                    // or false leaves just the close button, which rejects. Any other value is
                    // used as a string resource id and its button is always added.
                    if (positiveMessage == 0) {
                        if (GameKitBridge.remoteConfig?.supportAllowed == true) {
                            builder.setPositiveButton(context.getString(R.string.gamekit_contact_service)) { dialog, _ ->

                                dialog.dismiss()

                                if (promise.state == PromiseInterface.PromiseState.PENDING) {

                                    // The order is: resolve first, then start the web activity,
                                    // then the callback.
                                    promise.resolve(Unit)
                                }

                                GameKitWebActivity.startSelf(topActivity, url, isExit)

                                onPositiveClick?.invoke()
                            }
                        }
                    }
                    else {

                        builder.setPositiveButton(positiveMessage) { dialog, _ ->

                            dialog.dismiss()

                            if (promise.state == PromiseInterface.PromiseState.PENDING) {

                                promise.resolve(Unit)
                            }

                            GameKitWebActivity.startSelf(topActivity, url, isExit)

                            onPositiveClick?.invoke()
                        }
                    }

                    builder.setCancelable(false).show().setCanceledOnTouchOutside(false)
                }
                else {

                    promise.reject(Throwable("current activity is null"))
                }
            }

            return promise
        }

        /**
         * Set by the first showExit. It is cleared only by the OK handler, which then ends the
         * process.
         */
        private var exitBuilder: AlertDialog.Builder? = null

        /**
         * Shows one OK dialog with the given text. OK resolves, exits the SDK activity and ends
         * the process with exitProcess(0). The analytics event is logged only when a new dialog is
         * built, not on repeat calls.
         */
        fun showExit(message: String): PromiseInterface<Unit> {

            val promise = Promise<Unit>()

            CoroutineScope(Dispatchers.Main).launch {

                delay(500)

                val topActivity = ActivityUtil.currentActivity

                if (topActivity != null) {

                    if (exitBuilder == null) {

                        val context = LanguageUtil.attachBaseContext(topActivity.baseContext)

                        exitBuilder = AlertDialog.Builder(topActivity)
                            .setMessage(message)
                            .setPositiveButton(context.getString(R.string.gamekit_ok)) { dialog, _ ->

                                exitBuilder = null

                                dialog.dismiss()

                                if (promise.state == PromiseInterface.PromiseState.PENDING) {

                                    promise.resolve(Unit)
                                }

                                GameKitBridge.exitSdkActivity()

                                exitProcess(0)
                            }.setCancelable(false)

                        GAAnalytics.INSTANCE.logEvent("Dialog_antiaddiction_exit_game")

                        exitBuilder?.show()?.setCanceledOnTouchOutside(false)
                    }
                    else {

                        // A repeat call while the exit dialog exists opens nothing new and only
                        // passes the message to the stored builder.
                        exitBuilder?.setMessage(message)
                    }
                }
                else {

                    promise.reject(Throwable("current activity is null"))
                }
            }

            return promise
        }

        /**
         * Non-null while the real-name form is on screen. Submit success and the close icon both
         * clear it.
         */
        private var realNameBuilder: AlertDialog.Builder? = null

        /**
         * Kept so that repeat calls can reach the message text and the close icon of the form
         * already showing.
         */
        private var realNameView: View? = null

        /**
         * The promise of the most recent showRealName call. The form's listeners settle whichever
         * promise this holds when they fire, not the one that existed when they were set up.
         */
        private var realNamePromise: Promise<Unit>? = null

        /**
         * Shows the real-name form with name and ID inputs. enableClose shows or hides the close
         * icon. Submit checks the input locally, calls authenticationRealName, and on success
         * shows the exit dialog, the verification notice or a success toast, depending on the
         * anti-addiction rule for the returned age.
         */
        fun showRealName(message: String, enableClose: Boolean = true): PromiseInterface<Unit> {

            // This runs on the caller's thread before the coroutine starts. For example, call A is
            // pending and call B arrives: A is rejected with "user cancel", and B becomes the
            // promise that submit or close will settle.
            if (realNamePromise != null &&
                realNamePromise?.state == PromiseInterface.PromiseState.PENDING) {

                realNamePromise?.reject(Throwable("user cancel"))
            }

            val promise = Promise<Unit>()

            realNamePromise = promise

            CoroutineScope(Dispatchers.Main).launch {

                delay(500)

                val topActivity = ActivityUtil.currentActivity

                if (topActivity != null) {

                    // While the real-name dialog exists, a repeat call only refreshes the message
                    // text and the visibility of the close icon. The listeners set up by the first
                    // call stay in place and settle the latest call's promise.
                    if (realNameBuilder == null) {

                        realNameView = LayoutInflater.from(topActivity)
                            .inflate(R.layout.gamekit_realname, null, false)

                        // The builder is used only to create the dialog. The custom view is then
                        // set with zero spacing on a transparent window, so only the inflated
                        // layout is visible.
                        realNameBuilder = AlertDialog.Builder(topActivity).setCancelable(false)

                        val alertDialog = realNameBuilder?.create()

                        alertDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)

                        alertDialog?.setView(realNameView, 0, 0, 0, 0)

                        alertDialog?.setCanceledOnTouchOutside(false)

                        // The theme refresh runs on the inflated view after the dialog is shown.
                        alertDialog?.show()

                        realNameView?.let {

                            ThemeUtil.refreshAllView(it)
                        }

                        GAAnalytics.INSTANCE.logEvent("Dialog_real_name_Verify")

                        realNameView?.findViewById<TextView>(R.id.realname_content)?.text = message

                        // The logo loads through Glide only when remoteConfig is present.
                        // Otherwise the image view keeps whatever the layout gives it.
                        realNameView?.findViewById<ImageView>(R.id.logoImage)?.let { imageView ->

                            GameKitBridge.remoteConfig?.let {

                                Glide.with(topActivity)
                                    .load(it.loginPageLogo)
                                    .into(imageView)
                            }
                        }

                        //姓名文本框焦点变化监听
                        val inputName: AppCompatEditText? = realNameView?.findViewById(R.id.input_realname_name)
                        // A field that loses focus while empty gets the error background. Any
                        // other change, such as gaining focus or leaving with text typed, restores
                        // the normal one. For example, tabbing out of an empty name field marks it
                        // red, and focusing it again clears the mark.
                        inputName?.setOnFocusChangeListener { v, hasFocus ->
                            if (!hasFocus && inputName.text.toString().isEmpty()) {
                                inputName.setBackgroundResource(R.drawable.realname_edittext_error)
                            } else {
                                inputName.setBackgroundResource(R.drawable.realname_edittext_normal)
                            }
                        }
                        //身份证号文本框焦点变化监听
                        val inputId: AppCompatEditText? = realNameView?.findViewById(R.id.input_realname_id)
                        inputId?.setOnFocusChangeListener { v, hasFocus ->
                            if (!hasFocus && inputId.text.toString().isEmpty()) {
                                inputId.setBackgroundResource(R.drawable.realname_edittext_error)
                            } else {
                                inputId.setBackgroundResource(R.drawable.realname_edittext_normal)
                            }
                        }

                        //提交认证按钮点击监听
                        realNameView?.findViewById<AppCompatButton>(R.id.gamekit_submit)
                            ?.setOnClickListener {
                                // Both the ID number and the name must pass DataValidUtil before
                                // any request is sent. On failure a toast is shown, the form stays
                                // open and the promise stays pending.
                                if (!DataValidUtil.checkIdCardValid(inputId?.text.toString())
                                    ||
                                    !DataValidUtil.checkNameOfIdCardValid(inputName?.text.toString())
                                ) {
                                    ToastUtil.showL("请输入正确的实名认证信息")
                                    return@setOnClickListener
                                }
                                val authPromise = GameKitBridge.gameKitCore
                                    ?.authenticationRealName(inputName?.text.toString(),inputId?.text.toString())
                                // On success the form is dismissed and realNameBuilder is cleared,
                                // so the next showRealName builds a fresh form. The rule is then
                                // looked up by the age the server returned.
                                authPromise?.then { _, addictionInfo ->
                                        alertDialog?.dismiss()
                                        realNameBuilder = null
                                        val rule = GameKitBridge.gameKitCore?.remoteGameConfig?.antiAddictionConfig?.getIdentifiedUserRuleByAge(
                                            addictionInfo.age
                                        )
                                        // Whether the message is empty depends only on whether a
                                        // rule exists for that age. The text itself is fixed and
                                        // does not come from the rule.
                                        val finalMessage = if (rule != null) {
                                            "根据国家政策规定，您的账号已被纳入防沉迷体系，请合理安排游戏时间。"
                                        } else {
                                            ""
                                        }
                                        if (finalMessage.isNotEmpty()) {
                                            // A forbidden game time, or no active time left,
                                            // exits. For example, left=0 with any type or
                                            // FORBIDDEN_GAME_TIME with left=120 shows the exit
                                            // dialog; left=120 with another type shows the notice.
                                            if (addictionInfo.restrictionRuleType == RestrictionRuleType.FORBIDDEN_GAME_TIME
                                                        ||
                                                        addictionInfo.leftActiveTimeDuration <= 0) {
                                                return@then showExit("根据国家政策规定，您的账号已被纳入防沉迷体系，您的游戏时长已达上限或当前时段禁止登录游戏。")
                                            }
                                            // The pending real-name promise resolves only after
                                            // the user taps OK on the verification notice. In the
                                            // exit branch above, it stays pending because that
                                            // dialog's OK ends the process.
                                            showVerifyDialog(
                                                finalMessage
                                            ).then { _, _ ->
                                                realNamePromise?.resolve(Unit)
                                                realNamePromise = null
                                            }
                                        }else{
                                            // With no rule for the age, the user only sees a
                                            // success toast and the promise resolves at once.
                                            ToastUtil.showL("实名认证成功")
                                            realNamePromise?.resolve(Unit)
                                            realNamePromise = null
                                            Unit
                                        }
                                    }
                                // On failure the form stays open and realNamePromise stays
                                // pending, so the user can correct the input and submit again.
                                // ReRealNameVerificationReason gets its own toast, and every other
                                // error gets a generic retry toast.
                                authPromise?.otherwise { _, e ->
                                        if (e is ReRealNameVerificationReason){
                                            ToastUtil.showL("身份证号已被认证")
                                        }else{
                                            ToastUtil.showL("身份验证失败，请重试")
                                        }

                                    }
                            }

                        //关闭按钮点击监听
                        realNameView?.findViewById<IconFontTextView>(R.id.realname_close)?.let {
                            // Visibility follows enableClose of the call that built the form.
                            // Later calls change it in the update branch below.
                            if (enableClose) {
                                it.visibility = View.VISIBLE
                            } else {
                                it.visibility = View.GONE
                            }
                            // Closing dismisses the form, clears the builder and rejects the
                            // latest promise with "user cancel".
                            it.setOnClickListener {
                                alertDialog?.dismiss()
                                realNameBuilder = null
                                realNamePromise?.reject(Throwable("user cancel"))
                                realNamePromise = null
                            }
                        }
                    } else {

                        realNameView?.findViewById<TextView>(R.id.realname_content)?.text = message
                        realNameView?.findViewById<IconFontTextView>(R.id.realname_close)?.let {
                            if (enableClose) {
                                it.visibility = View.VISIBLE
                            } else {
                                it.visibility = View.GONE
                            }
                        }
                    }
                }
                else {

                    // realNamePromise still refers to this promise. Because it is no longer
                    // PENDING, the next call's guard will not reject it again.
                    promise.reject(Throwable("current activity is null"))
                }
            }

            return promise
        }

        /**
         * Holds the shown AlertDialog itself, not a builder, so a repeat call can change the text
         * on screen.
         */
        private var verifyDialog: AlertDialog? = null

        /**
         * The promise of the latest showVerifyDialog call. The OK handler resolves whichever
         * promise is stored when it is tapped.
         */
        private var verifyPromise: Promise<Unit>? = null

        /**
         * Shows a single OK notice. Unlike showRealName, a newer call resolves the older pending
         * promise instead of rejecting it, so earlier callers continue as if they had acknowledged
         * the notice.
         */
        fun showVerifyDialog(message: String): PromiseInterface<Unit> {

            if (verifyPromise != null &&
                verifyPromise?.state == PromiseInterface.PromiseState.PENDING) {

                // For example, call A is pending when call B arrives. A resolves immediately, and
                // B resolves when OK is finally tapped.
                verifyPromise?.resolve(Unit)
            }

            val promise = Promise<Unit>()

            verifyPromise = promise

            CoroutineScope(Dispatchers.Main).launch {

                delay(500)

                val topActivity = ActivityUtil.currentActivity

                if (topActivity != null) {

                    if (verifyDialog == null) {

                        val context = LanguageUtil.attachBaseContext(topActivity.baseContext)

                        verifyDialog = AlertDialog.Builder(topActivity)
                            .setMessage(message)
                            .setPositiveButton(context.getString(R.string.gamekit_ok)) { dialog, _ ->

                                dialog.dismiss()

                                verifyDialog = null

                                verifyPromise?.resolve(Unit)

                                verifyPromise = null
                            }.setCancelable(false).show()

                        verifyDialog?.setCanceledOnTouchOutside(false)
                    }
                    else {

                        // AlertDialog.setMessage changes the text of the dialog already on screen.
                        // This call's promise is stored in verifyPromise and resolves when OK is
                        // tapped.
                        verifyDialog?.setMessage(message)
                    }
                }
                else {

                    promise.reject(Throwable("current activity is null"))
                }
            }

            return promise
        }

        /**
         * Non-null while the delivery error dialog is showing. Both buttons clear it, and the same
         * one-dialog guard as for login applies.
         */
        private var deliveryBuilder: AlertDialog.Builder? = null

        /**
         * Like showLogin, this uses the passed activity as host, shows without delay, and rejects
         * at once if a delivery dialog is already up. The positive button resolves and the
         * negative button rejects.
         */
        fun showDelivery(activity: Activity): PromiseInterface<Unit> {

            val promise = Promise<Unit>()

            CoroutineScope(Dispatchers.Main).launch {

                val topActivity = ActivityUtil.currentActivity

                if (topActivity != null) {

                    if (deliveryBuilder == null) {

                        val context = LanguageUtil.attachBaseContext(topActivity.baseContext)

                        deliveryBuilder = AlertDialog.Builder(activity)
                            .setMessage(context.getString(R.string.gamekit_order_status_error))
                            .setPositiveButton(context.getString(R.string.gamekit_try_again)) { dialog, _ ->

                                deliveryBuilder = null

                                dialog.dismiss()

                                if (promise.state == PromiseInterface.PromiseState.PENDING) {

                                    promise.resolve(Unit)
                                }
                            }
                            .setNegativeButton(context.getString(R.string.gamekit_cancel)) { dialog, _ ->

                                deliveryBuilder = null

                                dialog.dismiss()

                                if (promise.state == PromiseInterface.PromiseState.PENDING) {

                                    promise.reject(Throwable())
                                }
                            }.setCancelable(false)

                        deliveryBuilder?.setCancelable(false)

                        deliveryBuilder?.show()?.setCanceledOnTouchOutside(false)
                    }
                    else {

                        promise.reject(Throwable())
                    }
                }
                else {

                    promise.reject(Throwable("current activity is null"))
                }
            }

            return promise
        }

        /**
         * deregister.status picks the mode. When true, the description shows the application time
         * and offers to revoke the deletion or quit the game. When false, it lists why deletion
         * failed and offers only a confirm button that resolves.
         */
        fun showAccountDeletionDialog(deregister: Deregister): PromiseInterface<Unit> {

            val promise = Promise<Unit>()

            CoroutineScope(Dispatchers.Main).launch {

                delay(500)

                val topActivity = ActivityUtil.currentActivity

                if (topActivity != null) {

                    val context = LanguageUtil.attachBaseContext(topActivity.baseContext)

                    val binding = GamekitAccountDeletionDialogNoticeBinding.inflate(LayoutInflater.from(context))

                    val dialogView = binding.root

                    val description = context.getString(R.string.gamekit_account_deletion_description)

                    val content = if (deregister.status) {

                        val simpleDateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())

                        // applyDeregisterTime is parsed as seconds and multiplied into
                        // milliseconds for SimpleDateFormat. For example, "60" becomes 60000 ms.
                        // The date is formatted in the default locale and time zone. Text that
                        // toLong cannot parse throws NumberFormatException inside the coroutine.
                        val applyDeregisterTime = simpleDateFormat.format(deregister.applyDeregisterTime.toLong() * 1000L)

                        // The placeholder is the literal $mark$, where the backslash stops Kotlin
                        // string templating. It is matched ignoring case.
                        description.replace("\$mark\$", applyDeregisterTime, true)
                    }
                    else {

                        // The title comes first, then the repay reason and the unsubscribe reason
                        // in that order. For example, shouldRepay true and shouldUnsubscribe false
                        // gives title + repay text.
                        var failureText = context.getString(R.string.gamekit_account_deletion_fail_title)

                        if (deregister.shouldRepay) {

                            failureText += context.getString(R.string.gamekit_account_deletion_fail_repay)
                        }

                        if (deregister.shouldUnsubscribe) {

                            failureText += context.getString(R.string.gamekit_account_deletion_fail_subscribe)
                        }

                        failureText
                    }

                    binding.gamekitAccountDeletionDescription.setContent(content)

                    val dialog = AlertDialog.Builder(topActivity).create()

                    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                    dialog.setView(dialogView, 0, 0, 0, 0)

                    dialog.setCanceledOnTouchOutside(false)

                    dialog.setCancelable(false)

                    dialog.show()

                    ThemeUtil.refreshAllView(dialogView)

                    GAAnalytics.INSTANCE.logEvent("Dialog_deregister")

                    if (deregister.status) {

                        // Ignores taps while a revoke request is in flight. Both outcomes reset
                        // the flag, which is local to this dialog instance.
                        var isClicking = false

                        binding.gamekitAccountDeletionContinue.setOnClickListener {

                            if (isClicking) return@setOnClickListener

                            isClicking = true

                            GAAnalytics.INSTANCE.logEvent("Dialog_deregister_cancel")

                            // Success dismisses and resolves. Failure dismisses and shows the
                            // failed-revoke dialog, whose only button ends the process, so the
                            // promise is left pending on that path.
                            GameKitBridge.gameKitCore?.revokeAccountDeletion()?.then<Unit> { _, _ ->

                                isClicking = false

                                dialog.dismiss()

                                if (promise.state == PromiseInterface.PromiseState.PENDING) {

                                    promise.resolve(Unit)
                                }
                            }?.otherwise { _, _ ->

                                isClicking = false

                                dialog.dismiss()

                                showAccountDeletionFailedDialog()
                            }
                        }

                        // Quitting ends the process without settling the promise.
                        binding.gamekitAccountDeletionQuit.setOnClickListener {

                            GAAnalytics.INSTANCE.logEvent("Dialog_exit_game")

                            dialog.dismiss()

                            GameKitBridge.exitSdkActivity()

                            exitProcess(0)
                        }
                    }
                    else {

                        binding.gamekitAccountDeletionContinue.apply {

                            text = context.getString(R.string.gamekit_permission_confirm)

                            setOnClickListener {

                                dialog.dismiss()

                                if (promise.state == PromiseInterface.PromiseState.PENDING) {

                                    promise.resolve(Unit)
                                }
                            }
                        }

                        // INVISIBLE hides the button but keeps its layout space, unlike GONE.
                        binding.gamekitAccountDeletionQuit.visibility = View.INVISIBLE
                    }
                }
                else {

                    promise.reject(Throwable("current activity is null"))
                }
            }

            return promise
        }

        /**
         * Reuses the deletion layout with the failed-revoke text and a single exit button. It
         * returns no promise and does nothing when there is no top activity.
         */
        private fun showAccountDeletionFailedDialog() {

            CoroutineScope(Dispatchers.Main).launch {

                delay(500)

                val topActivity = ActivityUtil.currentActivity

                if (topActivity != null) {

                    val context = LanguageUtil.attachBaseContext(topActivity.baseContext)

                    val binding = GamekitAccountDeletionDialogNoticeBinding.inflate(LayoutInflater.from(context))

                    val dialogView = binding.root

                    binding.gamekitAccountDeletionDescription.setContent(context.getString(R.string.gamekit_cancel_deregister_failed))

                    val dialog = AlertDialog.Builder(topActivity).create()

                    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                    dialog.setView(dialogView, 0, 0, 0, 0)

                    dialog.setCanceledOnTouchOutside(false)

                    dialog.setCancelable(false)

                    dialog.show()

                    ThemeUtil.refreshAllView(dialogView)

                    GAAnalytics.INSTANCE.logEvent("Dialog_deregister_failed")

                    binding.gamekitAccountDeletionContinue.apply {

                        text = context.getString(R.string.gamekit_exit)

                        setOnClickListener {

                            dialog.dismiss()

                            GameKitBridge.exitSdkActivity()

                            exitProcess(0)
                        }
                    }

                    binding.gamekitAccountDeletionQuit.visibility = View.INVISIBLE
                }
            }
        }

        /**
         * No delay and no companion field, so every call opens its own dialog. Activation success
         * dismisses and resolves. Failure shows a toast and leaves the dialog open for another
         * try. The other button dismisses and rejects.
         */
        fun promptActivateAccount(playerToken: String): PromiseInterface<Unit> {

            val promise = Promise<Unit>()

            CoroutineScope(Dispatchers.Main).launch {

                val topActivity = ActivityUtil.currentActivity

                if (topActivity != null) {

                    val context = LanguageUtil.attachBaseContext(topActivity.baseContext)

                    val binding = GamekitAccountActivateNoticeBinding.inflate(LayoutInflater.from(context))

                    val dialogView = binding.root

                    val dialog = AlertDialog.Builder(topActivity).create()

                    dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

                    dialog.setView(dialogView, 0, 0, 0, 0)

                    dialog.setCanceledOnTouchOutside(false)

                    dialog.setCancelable(false)

                    dialog.show()

                    ThemeUtil.refreshAllView(dialogView)

                    binding.gamekitAccountActivate.setOnClickListener {

                        // Each tap sends its own activateAccount request, since this handler has
                        // no in-flight guard like the one in the deletion dialog.
                        GameKitBridge.gameKitCore?.activateAccount(playerToken)?.then<Unit> { _, _ ->

                            dialog.dismiss()

                            // This resolves without the PENDING check used elsewhere.
                            promise.resolve(Unit)
                        }?.otherwise { _, _ ->

                            ToastUtil.showL(R.string.gamekit_account_deletion_apply_fail)
                        }
                    }

                    binding.gamekitAccountOther.setOnClickListener {

                        dialog.dismiss()

                        promise.reject(Throwable())
                    }
                }
                else {

                    promise.reject(Throwable("current activity is null"))
                }
            }

            return promise
        }
    }
}
