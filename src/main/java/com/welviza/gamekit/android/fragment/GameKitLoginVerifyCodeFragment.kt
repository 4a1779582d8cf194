/*
 * Shows the email verification-code login screen. It pre-fills the email from the "login_email"
 * argument and links the code input to the email field. On submit, the host activity validates the
 * email and then the code before building EmailCodeCredentials and passing them to its
 * loginHandler. The close button stays visible only when GameKitFragmentLoginActivity.isBack is
 * true. A "show_reg_challenge" event is logged each time the view is created.
 */
package com.welviza.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.welviza.gamekit.android.activity.GameKitFragmentLoginActivity
import com.welviza.gamekit.databinding.GamekitLoginFragmentEmailVerifyCodeBinding
import com.welviza.gamekit.entities.EmailCodeCredentials
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.tracking.GAAnalytics

class GameKitLoginVerifyCodeFragment : GameKitBaseFragment() {

    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null

    /**
     * Inflated lazily and reused, so a recreated view gets the same root back.
     */
    private val loginFragmentEmailVerifyCodeBinding by lazy { GamekitLoginFragmentEmailVerifyCodeBinding.inflate(layoutInflater) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The `as` cast throws if the host activity is not a GameKitFragmentLoginActivity.
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return loginFragmentEmailVerifyCodeBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // isBack is read from the activity class rather than from the instance, so its current
        // value decides whether close is hidden on each view creation.
        if (!GameKitFragmentLoginActivity.isBack) {
            loginFragmentEmailVerifyCodeBinding.gamekitFragmentHead.gamekitClose.visibility =
                View.GONE
        }

        GAAnalytics.INSTANCE.logEvent("show_reg_challenge")

        val gamekitVerifyEmail = loginFragmentEmailVerifyCodeBinding.gamekitVerifyEmail
        val gamekitVerificationcode = loginFragmentEmailVerifyCodeBinding.gamekitVerificationcode
        val gamekitSubmit = loginFragmentEmailVerifyCodeBinding.gamekitSubmit

        // If the argument is absent, the email field keeps its layout default.
        arguments?.getString("login_email")?.let {
            gamekitVerifyEmail.setText(it)
        }

        gamekitVerificationcode.setEmailView(gamekitVerifyEmail)
        gamekitSubmit.setOnClickListener {
            // Field values are read when the button is clicked, not when the view is set up.
            check()
        }

    }

    private fun check() {
        // The property is copied into a local val so the null check below smart-casts it to
        // non-null.
        val gameKitFragmentLoginActivity = gameKitFragmentLoginActivity
        if (gameKitFragmentLoginActivity == null) {
            merror("gameKitFragmentLoginActivity is null")
            return
        }
        val email = loginFragmentEmailVerifyCodeBinding.gamekitVerifyEmail.text?.trim().toString()
        // The email is checked before the code. Any failed check returns without building
        // credentials.
        if (!gameKitFragmentLoginActivity.checkEmail(email)) {
            return
        }
        val verificationcode =
            loginFragmentEmailVerifyCodeBinding.gamekitVerificationcode.getVerificationCode()
        if (!gameKitFragmentLoginActivity.checkCode(verificationcode)) {
            return
        }
        val credentials = EmailCodeCredentials(
            email = email,
            verificationCode = verificationcode,
        )
        // Login continues only through the activity's handler, with the trimmed email and the code
        // as read.
        gameKitFragmentLoginActivity.loginHandler(credentials)
    }
}
