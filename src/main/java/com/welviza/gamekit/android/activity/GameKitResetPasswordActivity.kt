/*
 * Lets a signed-in player change their password by entering the old one, a new one and a
 * confirmation. The layout is picked once in onCreate from the remote config. submit then runs
 * local checks in a fixed order and stops at the first failure with a toast. Only when every check
 * passes does request send the trimmed old and new passwords to the core, and a successful change
 * logs an event, toasts and closes the screen.
 */
package com.welviza.gamekit.android.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.bumptech.glide.Glide
import com.welviza.gamekit.R
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.ToastUtil
import com.welviza.gamekit.databinding.GamekitResetpasswordCustomBinding
import com.welviza.gamekit.databinding.GamekitResetpasswordDefaultBinding
import com.welviza.gamekit.entities.PasswordLevel
import com.welviza.gamekit.reasons.CredentialMismatchReason
import com.welviza.gamekit.tracking.GAAnalytics
import com.welviza.gamekit.utils.DataValidUtil
import com.welviza.gamekit.utils.Rejectable

internal class GameKitResetPasswordActivity : GameKitBaseActivity() {

    /**
     * Lazy, so only the binding for the chosen layout is ever inflated.
     */
    private val resetPasswordCustomBinding by lazy {
        GamekitResetpasswordCustomBinding.inflate(layoutInflater)
    }
    private val resetPasswordDefaultBinding by lazy {
        GamekitResetpasswordDefaultBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing remote config and a false flag both fall through to the default layout.
        if (GameKitBridge.remoteConfig?.isGameStyle == true) {
            setContentView(resetPasswordCustomBinding.root)
            GameKitBridge.remoteConfig?.gameStyleBackgroundURL?.let {
                Glide.with(this).load(it).into(resetPasswordCustomBinding.customBg)
            }
        } else {
            setContentView(resetPasswordDefaultBinding.root)
        }
        this.initializeToolBar(getString(R.string.gamekit_change_password),
            headBackClickListener = null,
            R.drawable.gamekit_common_head_back_new_black
        )
    }

    override fun onResume() {
        super.onResume()
        GAAnalytics.INSTANCE.logEvent("user_center_change_pwd_open")
    }


    /**
     * The view argument is not read; the fields are looked up by id, so these ids must exist in
     * whichever layout is shown.
     */
    fun submit(view: View) {
        val oldPassword = findViewById<AppCompatEditText>(R.id.gamekit_old_password)
        val newPassword = findViewById<AppCompatEditText>(R.id.gamekit_new_password)
        val confirmPassword = findViewById<AppCompatEditText>(R.id.gamekit_verify_password)

        GAAnalytics.INSTANCE.logEvent("user_center_change_pwd_action_button")
        // Checks run in this order: old, new, confirm, match, then strength. Each failure toasts
        // and returns.
        if (TextUtils.isEmpty(oldPassword.text.toString())) {
            ToastUtil.showL(R.string.gamekit_oldpassword_empty)
            return
        }
        if (TextUtils.isEmpty(newPassword.text.toString())) {
            ToastUtil.showL(R.string.gamekit_newpassword_empty)
            return
        }
        if (TextUtils.isEmpty(confirmPassword.text.toString())) {
            ToastUtil.showL(R.string.gamekit_password_confirm)
            return
        }
        if (newPassword.text.toString() != confirmPassword.text.toString()) {
            ToastUtil.showL(R.string.gamekit_password_match_failed)
            return
        }
        // Strength is checked against the configured level, or LOW when no config is present, and
        // any space fails it. The HIGH message is shown only when the config says HIGH.
        if (!DataValidUtil.checkPasswordValid(newPassword.text.toString(), GameKitBridge.remoteConfig?.passwordLevel ?:PasswordLevel.LOW) || newPassword.text.toString().contains(" ")) {
            if (GameKitBridge.remoteConfig?.passwordLevel == PasswordLevel.HIGH) {
                ToastUtil.showL(R.string.gamekit_password_error_detail_length_high)
            } else  {
                ToastUtil.showL(R.string.gamekit_password_error_detail_length)
            }
        } else if (newPassword.text.toString().trim() == confirmPassword.text.toString().trim()) {
            request()
        }
    }
    private fun request() {
        // Nothing happens when no core is available; the fields are read again and their values
        // are trimmed before sending.
        GameKitBridge.gameKitCore?.let{ kitCore ->
            val oldPassword = findViewById<AppCompatEditText>(R.id.gamekit_old_password)
            val newPassword = findViewById<AppCompatEditText>(R.id.gamekit_new_password)
            val promise = kitCore.changePassword(oldPassword.text.toString().trim(), newPassword.text.toString().trim())
            promise.then { _:Rejectable, _: Unit ->
                GAAnalytics.INSTANCE.logEvent("user_center_change_pwd_succeed")
                ToastUtil.showL(R.string.gamekit_change_success)
                finish()
            }
            // Only a credential mismatch reason produces a toast; other failures leave the screen
            // open without a message.
            promise.otherwise { _, reason ->
                if (reason is CredentialMismatchReason) {
                    ToastUtil.showL(R.string.gamekit_incorrect_oldpassword)
                }
            }
            promise.eventually {
            }
        }
    }
}
