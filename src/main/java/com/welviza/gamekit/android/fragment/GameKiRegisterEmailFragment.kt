/*
 * Runs the email registration screen and hands a credential to the hosting login activity. When
 * the view is created, the remote config chooses between the password input and the
 * verification-code input, sets `type` to match, and shows the licence checkbox only for MERGE
 * display. A submit click logs an event, enforces the checkbox under MERGE, then calls register.
 * register validates the email and builds an email-plus-password or email-plus-code credential
 * from the same config flag before passing it to registerHandler.
 */
package com.welviza.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import com.welviza.gamekit.R
import com.welviza.gamekit.android.activity.GameKitFragmentLoginActivity
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.ToastUtil
import com.welviza.gamekit.databinding.GamekitRegistFragmentEmailBinding
import com.welviza.gamekit.entities.EmailCodeCredentials
import com.welviza.gamekit.entities.EmailPasswordCredentials
import com.welviza.gamekit.entities.LicenceShowType
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.tracking.GAAnalytics

internal class GameKiRegisterEmailFragment :
    GameKitBaseFragment() {
    /**
     * Inflated lazily from the fragment's layoutInflater on first use. onCreateView and every
     * later lookup share this one binding.
     */
    private val registerFragmentEmailBinding: GamekitRegistFragmentEmailBinding by lazy {
        GamekitRegistFragmentEmailBinding.inflate(
            layoutInflater
        )
    }
    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? =
        null
    /**
     * Analytics label for the registration mode. It stays "password" unless the remote config
     * allows code verification, and both logged events send it.
     */
    var type = "password"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast fails with an exception if the fragment is attached to any other activity, so
        // this fragment needs GameKitFragmentLoginActivity as its host.
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return registerFragmentEmailBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val gamekitFragmentHead = registerFragmentEmailBinding.gamekitFragmentHead
        // The close button is hidden when GameKitFragmentLoginActivity.isBack returns false.
        if (!GameKitFragmentLoginActivity.isBack) {
            gamekitFragmentHead.run {
                gamekitClose.visibility = View.GONE
            }
        }


        val gamekitVerificationcode = registerFragmentEmailBinding.gamekitVerificationcode
        val gamekitVerificationPassword =
            registerFragmentEmailBinding.gamekitVerificationPassword
        val gamekitInputEmail = registerFragmentEmailBinding.gamekitInputEmail


        // With no remote config neither branch runs, so both inputs keep their layout visibility
        // and `type` stays "password".
        GameKitBridge.remoteConfig?.let { remoteConfig ->
            when {
                remoteConfig.emailRegistrationVerifyAllowed -> {
                    gamekitVerificationPassword.visibility = View.GONE
                    gamekitVerificationcode.run {
                        visibility = View.VISIBLE
                        // Gives the code widget the email input view, which it receives here only
                        // in code-verification mode.
                        setEmailView(gamekitInputEmail)
                    }
                    type = "verification_code"
                }
                else -> {
                    gamekitVerificationPassword.visibility = View.VISIBLE
                    gamekitVerificationcode.visibility = View.GONE
                }
            }
        }

        // Logged only after `type` is settled, so the event records the mode actually shown.
        GAAnalytics.INSTANCE.logEvent("Dialog_reg_by_email", mapOf("type" to type))

        val gamekitRegisterCheckboxParent =
            registerFragmentEmailBinding.gamekitRegisterCheckboxParent

        val gamekitRegisterPrivacy = registerFragmentEmailBinding.gamekitRegisterPrivacy
        gamekitRegisterPrivacy.setContent(resources.getString(R.string.gamekit_agree_read_policy))

        // A missing config leaves the checkbox row at its layout visibility.
        GameKitBridge.remoteConfig?.run {
            if (licenceShowConfig.licenceShowType == LicenceShowType.MERGE) {
                gamekitRegisterCheckboxParent.visibility = View.VISIBLE
            } else {
                gamekitRegisterCheckboxParent.visibility = View.GONE
            }
        }



        registerFragmentEmailBinding.gamekitSubmit.setOnClickListener {
            GAAnalytics.INSTANCE.logEvent("Dialog_reg_by_email_confirm", mapOf("type" to type))
            // If the remote config is null at click time, only the confirm event is logged and
            // register is never called.
            GameKitBridge.remoteConfig?.run {
                if (licenceShowConfig.licenceShowType == LicenceShowType.MERGE
                    && !registerFragmentEmailBinding.gamekitRegisterCheckbox.isChecked
                ) {
                    ToastUtil.showL(getString(R.string.gamekit_comfirm_service))
                    // Shakes the checkbox row to point the user to the unchecked agreement after
                    // the toast.
                    val animation = AnimationUtils.loadAnimation(activity, R.anim.shake)
                    registerFragmentEmailBinding.gamekitRegisterCheckboxParent.startAnimation(
                        animation
                    )
                } else {
                    register()
                }
            }
        }
    }

    /**
     * Returns without registering whenever a check fails. Nothing happens if the activity
     * reference is null.
     */
    private fun register() {
        gameKitFragmentLoginActivity?.run {
            val email = registerFragmentEmailBinding.gamekitInputEmail.text?.trim().toString()
            if (!checkEmail(email)) {
                return
            }
            val gamekitInputPassword = registerFragmentEmailBinding.gamekitInputPassword
            val gamekitVerificationcode = registerFragmentEmailBinding.gamekitVerificationcode

            // Password registration only when a config exists and disallows code verification
            if (GameKitBridge.remoteConfig?.emailRegistrationVerifyAllowed == false) {
                // Re-read from the config. When it is null, an error is logged and no credential
                // is sent.
                val passwordLevel = GameKitBridge.remoteConfig?.passwordLevel
                if (passwordLevel != null) {
                    // A password that fails the check for this level returns early, before
                    // registerHandler is reached.
                    if (!checkPassword(
                            registerFragmentEmailBinding.gamekitInputPassword.text?.trim().toString(),
                            passwordLevel
                        )
                    ) return
                    registerHandler(
                        EmailPasswordCredentials(
                            email,
                            gamekitInputPassword.text?.trim().toString()
                        )
                    )
                } else {
                    merror("passwordLevel is null")
                }
            } else {
                // Reached when code verification is allowed or the config is missing. The code is
                // read once for the check and again for the credential.
                if (checkCode(gamekitVerificationcode.getVerificationCode())) {
                    registerHandler(
                        EmailCodeCredentials(
                            email,
                            gamekitVerificationcode.getVerificationCode()
                        )
                    )
                }
            }
        }
    }
}
