/*
 * Shows a phone-number and verification-code form inside GameKitFragmentLoginActivity, prefilled
 * from the "countrycode" and "phonenumber" arguments. onViewCreated wires the views and the submit
 * button. When the remote config's licence show type is MERGE, a terms checkbox is shown and must
 * be ticked before login runs. login checks the number and code through the host activity, then
 * hands it PhoneCodeCredentials built from the country code joined directly to the number.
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
import com.welviza.gamekit.databinding.GamekitRegistFragmentPhoneBinding
import com.welviza.gamekit.entities.LicenceShowType
import com.welviza.gamekit.entities.PhoneCodeCredentials
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.tracking.GAAnalytics

/***
 * Login with phone number
 */
internal class GameKiRegisterPhoneFragment : GameKitBaseFragment() {
    /**
     * Inflated once on first access and then reused, so onCreateView always returns the same root
     * view.
     */
    private val registerFragmentPhoneBinding by lazy { GamekitRegistFragmentPhoneBinding.inflate(layoutInflater) }
    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the fragment is hosted by any other activity type.
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        return registerFragmentPhoneBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        GAAnalytics.INSTANCE.logEvent("Dialog_login_by_verification_code")
        // The close button stays visible only when the activity's static isBack flag is set.
        if (!GameKitFragmentLoginActivity.isBack) {
            registerFragmentPhoneBinding.gamekitFragmentHead.gamekitClose.visibility = View.GONE
        }
        val phoneNumber = registerFragmentPhoneBinding.gamekitPhonenumber
        // Calling toString on a null string gives the text "null", so a missing argument puts
        // "null" into the field rather than leaving it empty.
        phoneNumber.countryCode = arguments?.getString("countrycode").toString()
        phoneNumber.phoneNumber = arguments?.getString("phonenumber").toString()
        val gamekitRegisterPrivacy = registerFragmentPhoneBinding.gamekitRegisterPrivacy
        val gamekitRegisterCheckboxParent = registerFragmentPhoneBinding.gamekitRegisterCheckboxParent
        gamekitRegisterPrivacy.setContent(resources.getString(R.string.gamekit_agree_read_policy))
        // When remoteConfig is null, the checkbox row keeps the visibility set in its layout.
        GameKitBridge.remoteConfig?.let {
            if (it.licenceShowConfig.licenceShowType == LicenceShowType.MERGE) {
                gamekitRegisterCheckboxParent.visibility = View.VISIBLE
            } else {
                gamekitRegisterCheckboxParent.visibility = View.GONE
            }
        }

        // If remoteConfig is null, a tap does nothing, because the let block holds the only call
        // to login.
        registerFragmentPhoneBinding.gamekitSubmit.setOnClickListener {
            GameKitBridge.remoteConfig?.let {
                if (it.licenceShowConfig.licenceShowType == LicenceShowType.MERGE
                        && !registerFragmentPhoneBinding.gamekitRegisterCheckbox.isChecked) {
                    // The toast explains the refusal, and the shake draws the eye to the unticked
                    // checkbox row.
                    ToastUtil.showL(getString(R.string.gamekit_comfirm_service))
                    gamekitRegisterCheckboxParent.startAnimation(
                            AnimationUtils.loadAnimation(activity, R.anim.shake)
                    )
                } else {
                    login()
                }
            }
        }
        val gamekitVerificationCode = registerFragmentPhoneBinding.gamekitVerificationcode
        gamekitVerificationCode.setPhoneNumberView(phoneNumber)
    }

    /**
     * The confirm event is logged on every attempt, including ones that then fail validation.
     */
    private fun login() {
        GAAnalytics.INSTANCE.logEvent("Dialog_login_by_verification_code_confirm")
        if (gameKitFragmentLoginActivity != null) {
            val phoneNumber = registerFragmentPhoneBinding.gamekitPhonenumber
            val verificationCode = registerFragmentPhoneBinding.gamekitVerificationcode
            // Because of &&, checkCode runs only after checkPhone has passed, and nothing is sent
            // unless both return true.
            if (gameKitFragmentLoginActivity!!.checkPhone(
                            phoneNumber.phoneNumber, phoneNumber.countryCode
                    ) && gameKitFragmentLoginActivity!!.checkCode(verificationCode.getVerificationCode())) {
                // No separator is added, so country code "44" and number "7700900123" become
                // "447700900123".
                gameKitFragmentLoginActivity!!.loginHandler(
                        PhoneCodeCredentials(
                                phoneNumber.countryCode + phoneNumber.phoneNumber, verificationCode.getVerificationCode()
                        )
                )
            }
        } else {
            merror("gameKitFragmentLoginActivity is null")
        }
    }
}
