/*
 * Collects a new password after a verification-code step and sends it to the core's setPassword
 * call, together with that code and its type. startSelf packs the code type as an ordinal, plus
 * the code and username, into the launch intent. onCreate unpacks them, hides the header's close
 * and back buttons and wires the submit button. The click dispatches on the code type to
 * setPasswordHandler, which validates the two password fields and shows a loading overlay while
 * the request runs. On success it hands a result back to the launcher before finishing.
 */
package com.welviza.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import com.bumptech.glide.Glide
import com.welviza.gamekit.GameKitCore
import com.welviza.gamekit.R
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.ToastUtil
import com.welviza.gamekit.databinding.GamekitSetPasswordFragmentBinding
import com.welviza.gamekit.entities.PasswordLevel
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.tracking.GAAnalytics
import com.welviza.gamekit.utils.DataValidUtil
import com.welviza.gamekit.utils.Rejectable

internal class GameKitSetPasswordActivity : GameKitBaseActivity() {

    /**
     * Restored from the intent in onCreate; the submit click acts only on the four connect and
     * login values.
     */
    private var codeType: GameKitCore.VerificationCodeType? = null
    private var verificationCode: String = ""
    private var username: String? = ""


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(setPasswordFragmentBinding.root)

        // A missing extra yields null, and toString turns it into the text "null" rather than an
        // empty string.
        verificationCode = intent.getStringExtra(VERIFICATION_CODE).toString()
        username = intent.getStringExtra(USERNAME)
        // The stored ordinal is mapped back through values(); with no extra, the default 0 picks
        // the first declared constant.
        codeType = GameKitCore.VerificationCodeType.values()[intent.getIntExtra(
            CODE_TYPE,
            0
        )]
        GameKitBridge.remoteConfig?.loginPageLogo?.let {
            Glide.with(this).load(it).into(fragmentHeadBinding.logoImage)
        }
        fragmentHeadBinding.gamekitClose.visibility = View.GONE
        fragmentHeadBinding.gamekitBack.visibility = View.GONE
        setPasswordFragmentBinding.gamekitSubmit.setOnClickListener {
            // The "type" parameter is the current player's platform, captured when the activity
            // was constructed.
            GAAnalytics.INSTANCE.logEvent("Dialog_set_pwd_confirm", mapOf("type" to type))
            val passwordEditText =
                setPasswordFragmentBinding.gamekitInputPassword
            // Each listed type passes the same code and the password field's text; any other
            // value, including null, leaves the click without effect.
            when (codeType) {
                GameKitCore.VerificationCodeType.PHONE_CONNECT -> {
                    setPasswordHandler(verificationCode,
                        GameKitCore.VerificationCodeType.PHONE_CONNECT,
                        passwordEditText.text.toString()
                    )
                }
                GameKitCore.VerificationCodeType.EMAIL_CONNECT -> {
                    setPasswordHandler(
                        verificationCode,
                        GameKitCore.VerificationCodeType.EMAIL_CONNECT,
                        passwordEditText.text.toString()
                    )
                }
                GameKitCore.VerificationCodeType.PHONE_LOGIN -> {
                    setPasswordHandler(
                        verificationCode,
                        GameKitCore.VerificationCodeType.PHONE_LOGIN,
                        passwordEditText.text.toString()
                    )
                }
                GameKitCore.VerificationCodeType.EMAIL_LOGIN -> {
                    setPasswordHandler(
                        verificationCode,
                        GameKitCore.VerificationCodeType.EMAIL_LOGIN,
                        passwordEditText.text.toString()
                    )
                }
                else  -> {}
            }
        }

    }
    override fun onResume() {
        super.onResume()
        GAAnalytics.INSTANCE.logEvent("Dialog_set_pwd", mapOf("type" to type))
    }

     /**
      * Validation reads the two input fields directly, so newPassword is only what gets sent to
      * the core. The checks stop at the first failure with a toast.
      */
     private fun setPasswordHandler(
        code: String,
        codeType: GameKitCore.VerificationCodeType,
        newPassword: String,
    ) {
        val gamekitInputPassword =
            setPasswordFragmentBinding.gamekitInputPassword
        val gamekitInputPasswordVerify =
            setPasswordFragmentBinding.gamekitInputPasswordVerify

        if (TextUtils.isEmpty(gamekitInputPassword.text.toString())) {
            ToastUtil.showL(R.string.gamekit_hint_password)
            return
        }
        if (TextUtils.isEmpty(gamekitInputPasswordVerify.text.toString())) {
            ToastUtil.showL(R.string.gamekit_password_confirm)
            return
        }
        if (gamekitInputPasswordVerify.text.toString() != gamekitInputPassword.text.toString()) {
            ToastUtil.showL(R.string.gamekit_password_match_failed)
            return
        }
        // Same strength rule as the change-password screen: the configured level, or LOW by
        // default, with no spaces allowed, and the HIGH message only under a HIGH config.
        if (!DataValidUtil.checkPasswordValid(gamekitInputPassword.text.toString(), GameKitBridge.remoteConfig?.passwordLevel ?:PasswordLevel.LOW) || gamekitInputPassword.text.toString()
                .contains(" ")
        ) {
            if (GameKitBridge.remoteConfig?.passwordLevel == PasswordLevel.HIGH) {
                ToastUtil.showL(R.string.gamekit_password_error_detail_length_high)
            } else  {
                ToastUtil.showL(R.string.gamekit_password_error_detail_length)
            }
            return
        }
        // With no core available, nothing is sent and no overlay appears.
        GameKitBridge.gameKitCore?.let{ kitCore ->
            isShowLoadingOverlay(true)
            // Unlike the change-password screen, the password is sent untrimmed.
            val promise = kitCore.setPassword(
                code,
                codeType,
                newPassword
            )
            promise.then { _: Rejectable, player: Player->
                mdebug("setPasswordHandler then $player")
                // The code type's ordinal is returned as the result code
                setResult(codeType.ordinal, Intent().putExtra("data", true))
                finish()

            }
            promise.otherwise { _, reason ->
                mdebug("setPasswordHandler otherwise $reason")
                ToastUtil.showL( R.string.gamekit_setpassword_failure)
            }
            // Runs after either outcome. The overlay is hidden via runOnUiThread, so it is removed
            // on the main thread whichever thread invokes the callback.
            promise.eventually {
                mdebug("setPasswordHandler eventually")
                runOnUiThread(Runnable {
                    isShowLoadingOverlay(false)
                })
            }
        }
    }
    companion object {

        private const val CODE_TYPE = "codeType"

        const val VERIFICATION_CODE = "verificationCode"

        const val USERNAME = "username"

        /**
         * The launcher receives the result set on success; codeType is stored as its ordinal and
         * may be null.
         */
        fun startSelf(
            launcher: ActivityResultLauncher<Intent>,
            activity: Activity,
            codeType: GameKitCore.VerificationCodeType?,
            verificationCode: String,
            username: String
        ) {
            launcher.launch(Intent(activity, GameKitSetPasswordActivity::class.java)
                .putExtra(CODE_TYPE, codeType?.ordinal)
                .putExtra(VERIFICATION_CODE, verificationCode)
                .putExtra(USERNAME, username)
            )
        }
    }

    /**
     * Initialized at construction, before onCreate, and falls back to an empty string when there
     * is no core, player or platform.
     */
    val type: String = GameKitBridge.gameKitCore?.currentPlayer?.platform?.platform?:""

    /**
     * Derived from the main binding, so first access also inflates the main layout if it has not
     * been inflated yet.
     */
    private val fragmentHeadBinding by lazy {
        setPasswordFragmentBinding.gamekitFragmentHead
    }

    /**
     * Inflated lazily on first use, which is the setContentView call in onCreate.
     */
    private val setPasswordFragmentBinding by lazy {
        GamekitSetPasswordFragmentBinding.inflate(layoutInflater)
    }
}
