/*
 * Drives the email-and-password login screen inside the host login activity. The email field is
 * prefilled from the "email" argument, and the close button is hidden unless the host's isBack
 * flag is set. Register, forgot-password and submit clicks all hand control back to host methods.
 * Forgot-password opens a bottom sheet offering login by verification code or a web reset page.
 * Submit validates through the host and passes trimmed credentials to its loginHandler.
 */
package com.welviza.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.welviza.gamekit.WebURLKit
import com.welviza.gamekit.android.activity.GameKitDialogUtilsActivity
import com.welviza.gamekit.android.activity.GameKitFragmentLoginActivity
import com.welviza.gamekit.android.activity.GameKitWebActivity
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.databinding.GamekitForgotPasswordOptionsBinding
import com.welviza.gamekit.databinding.GamekitLoginFragmentEmailBinding
import com.welviza.gamekit.entities.EmailPasswordCredentials
import com.welviza.gamekit.entities.LicenceShowType
import com.welviza.gamekit.tracking.GAAnalytics
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

internal class GameKitLoginEmailFragment : GameKitBaseFragment() {

    /**
     * Assigned in onCreate by casting the host, so any other host activity type throws there.
     */
    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null
    /**
     * Created once on first use, so onCreateView always returns the same root.
     */
    private val loginFragmentEmailBinding by lazy {
        GamekitLoginFragmentEmailBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = loginFragmentEmailBinding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        GAAnalytics.INSTANCE.logEvent("Dialog_login_by_email")
        // The close button is shown only when GameKitFragmentLoginActivity.isBack is true.
        if (!GameKitFragmentLoginActivity.isBack) {
            loginFragmentEmailBinding.gamekitFragmentHead.gamekitClose.visibility = View.GONE
        }
        loginFragmentEmailBinding.run {
            gamekitInputEmail.setText(arguments?.getString("email").toString())

            gamekitRegister.setOnClickListener {
                GAAnalytics.INSTANCE.logEvent("Dialog_login_by_email_Go_to_register")
                // With no remote config loaded, the register click does nothing.
                val gameKitRemoteConfig = GameKitBridge.remoteConfig ?: return@setOnClickListener
                // For SINGLE licence display, the register page opens only after the agreement dialog
                // resolves.
                if (gameKitRemoteConfig.licenceShowConfig.licenceShowType == LicenceShowType.SINGLE) {
                    // The register page opens only in the agreement dialog's then callback; any
                    // other outcome leaves the player on this screen.
                    GameKitDialogUtilsActivity.showDialog(GameKitDialogUtilsActivity.TYPE_AGREEMENT).then {
                        gameKitFragmentLoginActivity?.toRegisterEmail()
                    }
                } else {
                    gameKitFragmentLoginActivity?.toRegisterEmail()
                }
            }
            gamekitSubmit.setOnClickListener {
                GAAnalytics.INSTANCE.logEvent("Dialog_login_by_email_confirm")
                login()
            }
            gamekitForgotPassword.setOnClickListener {
                GAAnalytics.INSTANCE.logEvent("Dialog_login_by_email_forget_password")
                gameKitFragmentLoginActivity?.also { gameKitFragmentLoginActivity ->
                    val optionsBinding = GamekitForgotPasswordOptionsBinding.inflate(layoutInflater)
                    // Built on the host activity as its context, inside `also`, so no sheet
                    // appears when the host reference is null.
                    val optionsDialog = BottomSheetDialog(gameKitFragmentLoginActivity)
                    // Forces the expanded state once the sheet is shown, so its full content is
                    // visible without dragging.
                    optionsDialog.setOnShowListener {
                        optionsDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                    optionsDialog.setContentView(optionsBinding.root)
                    optionsDialog.show()
                    optionsBinding.verificationCodeButton.setOnClickListener {
                        optionsDialog.dismiss()
                        // Carries the current, untrimmed email text to the verification-code login
                        // route.
                        gameKitFragmentLoginActivity.toLoginEmailVerifyCode(gamekitInputEmail.text.toString())
                    }
                    optionsBinding.resetPasswordButton.setOnClickListener {
                        optionsDialog.dismiss()
                        GameKitWebActivity.startSelf(gameKitFragmentLoginActivity, WebURLKit.forgotPasswordUrl)
                    }
                    optionsBinding.cancelButton.setOnClickListener { optionsDialog.dismiss() }
                }
            }
        }
    }

    private fun login() {
        loginFragmentEmailBinding.run {
            // A null host returns through the elvis and a failed check returns directly. Both
            // checks see the raw text, while the credentials built below are trimmed.
            if (!(gameKitFragmentLoginActivity?.checkEmail(gamekitInputEmail.text.toString()) ?: return)) return
            if (!(gameKitFragmentLoginActivity?.checkPassword(gamekitInputPassword.text.toString()) ?: return)) return

            gameKitFragmentLoginActivity?.loginHandler(
                EmailPasswordCredentials(
                    gamekitInputEmail.text?.trim().toString(),
                    gamekitInputPassword.text?.trim().toString()
                )
            )
        }
    }

}
