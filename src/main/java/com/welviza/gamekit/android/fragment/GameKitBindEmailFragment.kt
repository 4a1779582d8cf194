/*
 * Links an email address to the current account using a verification code, inside a host
 * GameKitFragmentBindActivity. Submitting checks the email and code through the host activity. It
 * then builds EmailCodeCredentials and connects them through the shared GameKitCore. On success it
 * announces the connected player and fetches news. It then either opens the set-password screen or
 * resolves the host's static activityPromise and finishes the activity; on failure it shows a
 * toast chosen by error type.
 */
package com.welviza.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import com.welviza.gamekit.GameKitCore
import com.welviza.gamekit.R
import com.welviza.gamekit.android.FutureFusionGameKit
import com.welviza.gamekit.android.activity.GameKitFragmentBindActivity
import com.welviza.gamekit.android.activity.GameKitSetPasswordActivity
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.ToastUtil
import com.welviza.gamekit.android.view.LoginView
import com.welviza.gamekit.databinding.GamekitBindFragmentEmailBinding
import com.welviza.gamekit.entities.EmailCodeCredentials
import com.welviza.gamekit.entities.Platform
import com.welviza.gamekit.entities.PlatformCredentials
import com.welviza.gamekit.events.PlayerConnectedEvent
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.reasons.PlayerAlreadyExistReason
import com.welviza.gamekit.reasons.VerificationCodeInvalidReason
import com.welviza.gamekit.tracking.GAAnalytics

class GameKitBindEmailFragment : GameKitBaseFragment() {

    /**
     * Inflated once, on first access, so onCreateView hands back the same root view each time it
     * is called.
     */
    private val bindFragmentEmailBinding: GamekitBindFragmentEmailBinding by lazy {
        GamekitBindFragmentEmailBinding.inflate(layoutInflater)
    }

    private var gameKitFragmentBindActivity: GameKitFragmentBindActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Uses a hard cast, so hosting this fragment in any other activity throws when the
        // fragment is created.
        gameKitFragmentBindActivity = activity as GameKitFragmentBindActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return bindFragmentEmailBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        GAAnalytics.INSTANCE.logEvent("Dialog_link_email")

        val verificationView = bindFragmentEmailBinding.gamekitVerificationcode
        val emailView = bindFragmentEmailBinding.gamekitInputEmail
        // Gives the verification-code view a reference to the email input field.
        verificationView.setEmailView(emailView)

        bindFragmentEmailBinding.gamekitSubmit.setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        GAAnalytics.INSTANCE.logEvent("Dialog_link_email_LinkNow")
        gameKitFragmentBindActivity?.let {
            val email = bindFragmentEmailBinding.gamekitInputEmail
            val verification = bindFragmentEmailBinding.gamekitVerificationcode
            if (it.checkEmail(email.text.toString())) {
                if (it.checkCode(verification.getVerificationCode())) {
                    bindHandler(
                        EmailCodeCredentials(email.text?.trim().toString(),
                            verification.getVerificationCode())
                    )
                }
            }
        } ?: merror("gameKitFragmentBindActivity is null")
    }

    private fun bindHandler(platformCredentials: PlatformCredentials) {
        // With no core available nothing happens: no overlay is shown and no request is made.
        GameKitBridge.gameKitCore?.let {
            val emailView = bindFragmentEmailBinding.gamekitInputEmail
            val verificationView = bindFragmentEmailBinding.gamekitVerificationcode
            verificationView.clearFocus()
            gameKitFragmentBindActivity?.isShowLoadingOverlay(true)
            // The overlay stays visible until the eventually callback below hides it.
            val pi = it.connect(Platform.VERIFICATION_CODE, platformCredentials)
            // The connected event carries the core's currentPlayer rather than the player passed
            // to this callback, and is skipped when currentPlayer is null.
            pi.then { _, player ->
                it.currentPlayer?.let { curPlayer ->
                    FutureFusionGameKit.backgroundEvents?.playerConnected?.notify(
                        PlayerConnectedEvent(curPlayer)
                    )
                }
                // news
                it.fetchNews()

                // The code and untrimmed email go to the set-password screen, and
                // setPasswordLauncher handles the result.
                if (player.shouldSetPassword) {// email connect, should set password
                    activity?.let { useActivity ->
                        GameKitSetPasswordActivity.startSelf(setPasswordLauncher, useActivity,
                            GameKitCore.VerificationCodeType.EMAIL_CONNECT,
                            verificationView.getVerificationCode(), emailView.text.toString()
                        )
                    }
                } else {
                    // Resolves the shared promise that the host activity exposes, then closes the
                    // host.
                    GameKitFragmentBindActivity.activityPromise?.resolve(player)
                    gameKitFragmentBindActivity?.finish()
                }
                mdebug("${LoginView.TAG} ->bindHandlerResult then $player")
            }
            pi.otherwise { _, error ->
                mdebug("${LoginView.TAG} ->bindHandlerResult otherwise $error")
                // Already-linked accounts and wrong codes get their own messages; every other
                // error shows the generic connect-failed text.
                if (error is PlayerAlreadyExistReason) {
                    ToastUtil.showL(R.string.gamekit_connect_error_detail_exited)
                } else if (error is VerificationCodeInvalidReason) {
                    ToastUtil.showL(R.string.gamekit_code_error)
                } else {
                    ToastUtil.showL(R.string.gamekit_connect_failed)
                }
            }
            pi.eventually {
                gameKitFragmentBindActivity?.isShowLoadingOverlay(false)
                mdebug("${LoginView.TAG} ->bindHandlerResult eventually")
            }
        }
    }


    /**
     * Registered in a property initializer so it exists before the fragment is created, as the
     * AndroidX activity result API requires. The result code is ignored: the callback resolves
     * with the current player if there is one, then always finishes the host.
     */
    private val setPasswordLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        GameKitBridge.gameKitCore?.currentPlayer?.let {
            GameKitFragmentBindActivity.activityPromise?.resolve(it)
        }
        gameKitFragmentBindActivity?.finish()
    }

}
