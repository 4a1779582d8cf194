/*
 * Second step of email registration: it submits the email, the password and a verification code
 * together to the hosting login activity. The creator must put "register_email" and "password" in
 * the fragment's arguments. The first prefills the email field. The second is forwarded unchanged
 * at submit time. Tapping verify runs check, which validates the email field and the code before
 * calling registerEmailVerifyCodeHandler.
 */
package com.welviza.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.welviza.gamekit.android.activity.GameKitFragmentLoginActivity
import com.welviza.gamekit.databinding.GamekitRegistFragmentEmailVerifyCodeBinding
import com.welviza.gamekit.entities.EmailPasswordAndCodeCredentials
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.tracking.GAAnalytics

internal class GameKiRegisterEmailVerifyCodeFragment : GameKitBaseFragment() {

    private val registerFragmentEmailVerifyCodeBinding: GamekitRegistFragmentEmailVerifyCodeBinding by lazy {
        GamekitRegistFragmentEmailVerifyCodeBinding.inflate(layoutInflater)
    }
    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? =
        null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast fails with an exception under any other host activity.
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return registerFragmentEmailVerifyCodeBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The close button is hidden when GameKitFragmentLoginActivity.isBack returns false.
        if (!GameKitFragmentLoginActivity.isBack) {
            registerFragmentEmailVerifyCodeBinding.gamekitFragmentHead.gamekitClose.visibility =
                View.GONE
        }
        // Logged each time the view is created.
        GAAnalytics.INSTANCE.logEvent("show_reg_challenge")
        val gamekitVerifyEmail = registerFragmentEmailVerifyCodeBinding.gamekitVerifyEmail
        val gamekitVerificationcode =
            registerFragmentEmailVerifyCodeBinding.gamekitVerificationcode
        val gamekitVerifyNow = registerFragmentEmailVerifyCodeBinding.gamekitVerifyNow

        // check reads this field back instead of the argument, so the field's current text is what
        // gets submitted.
        gamekitVerifyEmail.setText(arguments?.getString("register_email").toString())
        gamekitVerificationcode.setEmailView(gamekitVerifyEmail)

        gamekitVerifyNow.setOnClickListener { check() }

    }


    /**
     * Stops at the first failed check. If the activity reference is null, it logs an error
     * instead.
     */
    private fun check() {
        gameKitFragmentLoginActivity?.run {
            val gamekitVerifyEmail = registerFragmentEmailVerifyCodeBinding.gamekitVerifyEmail
            val email = gamekitVerifyEmail.text?.trim().toString()
            if (!checkEmail(email)) {
                return
            }
            val gamekitVerificationcode =
                registerFragmentEmailVerifyCodeBinding.gamekitVerificationcode
            if (checkCode(gamekitVerificationcode.getVerificationCode())) {
                registerEmailVerifyCodeHandler(
                    EmailPasswordAndCodeCredentials(
                        email,
                        arguments?.getString("password").toString(),
                        gamekitVerificationcode.getVerificationCode()
                    )
                )
            }
        } ?: merror("gameKitFragmentLoginActivity is null")
    }
}
