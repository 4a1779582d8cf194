/*
 * Lets a player link a phone number to their account through the core's verification-code connect.
 * On submit, the phone number and code are checked by the host bind activity, joined into
 * phone-code credentials and passed to bindHandler. A successful connect notifies background
 * listeners and refreshes news. It then either opens the set-password screen through
 * setPasswordLauncher or resolves the bind activity's shared promise and closes the activity.
 * Errors become toasts, and the loading overlay stays up from the connect call until the promise
 * settles.
 */
package com.welviza.gamekit.android.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.welviza.gamekit.GameKitCore
import com.welviza.gamekit.R
import com.welviza.gamekit.android.FutureFusionGameKit
import com.welviza.gamekit.android.activity.GameKitFragmentBindActivity
import com.welviza.gamekit.android.activity.GameKitSetPasswordActivity
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.ToastUtil
import com.welviza.gamekit.android.view.LoginView
import com.welviza.gamekit.databinding.GamekitBindFragmentPhoneBinding
import com.welviza.gamekit.entities.PhoneCodeCredentials
import com.welviza.gamekit.entities.Platform
import com.welviza.gamekit.entities.PlatformCredentials
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.events.PlayerConnectedEvent
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.reasons.PlayerAlreadyExistReason
import com.welviza.gamekit.reasons.VerificationCodeInvalidReason
import com.welviza.gamekit.tracking.GAAnalytics
import com.welviza.gamekit.utils.PromiseInterface

internal class GameKitBindPhoneFragment : GameKitBaseFragment() {

    /**
     * Set in onCreate by casting the host with `as`, so hosting this fragment in any other
     * activity type throws there.
     */
    private var gameKitFragmentBindActivity: GameKitFragmentBindActivity? = null
    /**
     * Inflated once on first access with the fragment's own inflater, so every onCreateView call
     * returns the same root view.
     */
    private val bindFragmentPhoneBinding by lazy {
        GamekitBindFragmentPhoneBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gameKitFragmentBindActivity = activity as GameKitFragmentBindActivity
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = bindFragmentPhoneBinding.root

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        GAAnalytics.INSTANCE.logEvent("Dialog_link_mobile")
        bindFragmentPhoneBinding.gamekitVerificationcode.setPhoneNumberView(bindFragmentPhoneBinding.gamekitPhonenumber)

        bindFragmentPhoneBinding.gamekitSubmit.setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        GAAnalytics.INSTANCE.logEvent("Dialog_link_mobile_LinkNow")
        val phoneNumber = bindFragmentPhoneBinding.gamekitPhonenumber
        val verificationCode = bindFragmentPhoneBinding.gamekitVerificationcode
        // `&&` short-circuits, so the code is checked only after the phone passes; a null host
        // makes both comparisons false, so nothing is sent.
        if (gameKitFragmentBindActivity?.checkPhone(phoneNumber.phoneNumber, phoneNumber.countryCode) == true &&
            gameKitFragmentBindActivity?.checkCode(verificationCode.getVerificationCode()) == true
        ) {
            // The identifier is country code and number joined with no separator, e.g. "86" and
            // "13800000000" become "8613800000000".
            val credentials: PlatformCredentials = PhoneCodeCredentials(
                phoneNumber.countryCode + phoneNumber.phoneNumber,
                verificationCode.getVerificationCode()
            )
            bindHandler(credentials)
        }
    }

    private fun bindHandler(credentials: PlatformCredentials) {
        val phoneNumber = bindFragmentPhoneBinding.gamekitPhonenumber
        val verificationCode = bindFragmentPhoneBinding.gamekitVerificationcode
        // Without a core nothing happens at all: focus stays and no overlay is shown.
        val gameKitCore = GameKitBridge.gameKitCore ?: return
        verificationCode.clearFocus()
        gameKitFragmentBindActivity?.isShowLoadingOverlay(true)
        gameKitCore.connect(Platform.VERIFICATION_CODE, credentials)
            .then { player ->
                gameKitCore.currentPlayer?.let {
                    FutureFusionGameKit.backgroundEvents?.playerConnected?.notify(PlayerConnectedEvent(it))
                }
                gameKitCore.fetchNews()
                // A null player or a false flag takes the else branch, which resolves the promise
                // with that player, possibly null.
                if (player?.shouldSetPassword == true) {
                    activity?.also {
                        GameKitSetPasswordActivity.startSelf(
                            setPasswordLauncher,
                            it,
                            GameKitCore.VerificationCodeType.PHONE_CONNECT,
                            verificationCode.getVerificationCode(),
                            phoneNumber.countryCode + phoneNumber.phoneNumber
                        )
                    }
                } else {
                    // Resolving only while PENDING means a promise settled elsewhere is left
                    // untouched, and the initialization check runs before activityPromise is read.
                    if (GameKitFragmentBindActivity.isPromiseInitialized() && GameKitFragmentBindActivity.activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                        GameKitFragmentBindActivity.activityPromise?.resolve(player)
                    }
                    gameKitFragmentBindActivity?.finish()
                }
                mdebug("${LoginView.TAG} ->bindHandlerResult then " + player)
            }
            .otherwise { error ->
                mdebug("${LoginView.TAG} ->bindHandlerResult otherwise " + error)
                // Two known reasons get specific messages; every other error gets the generic
                // connect-failed text.
                if (error is PlayerAlreadyExistReason) {
                    ToastUtil.showL(R.string.gamekit_connect_error_detail_exited)
                } else if (error is VerificationCodeInvalidReason) {
                    ToastUtil.showL(R.string.gamekit_code_error)
                } else {
                    ToastUtil.showL(R.string.gamekit_connect_failed)
                }
            }.eventually {
                // Runs after either the success or the failure branch, so the overlay shown before
                // connect is always hidden.
                gameKitFragmentBindActivity?.isShowLoadingOverlay(false)
                mdebug("${LoginView.TAG} ->bindHandlerResult eventually")
            }
    }

    /**
     * Registered as a property initializer so it exists before the fragment is created, as
     * registerForActivityResult requires. The result code and data are ignored. The promise is
     * resolved with the core's current player if there is one, and the bind activity finishes
     * either way.
     */
    private val setPasswordLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ ->
        //从设置密码页面返回后关闭当前绑定页面
        var currentPlayer: Player? = null
        GameKitBridge.gameKitCore?.apply {
            currentPlayer = this.currentPlayer
        }
        currentPlayer?.run {
            if (GameKitFragmentBindActivity.isPromiseInitialized() && GameKitFragmentBindActivity.activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                GameKitFragmentBindActivity.activityPromise?.resolve(this)
            }
        }
        gameKitFragmentBindActivity?.finish()
    }

}
