/*
 * Password login screen for a phone number. The country code and number are prefilled from the
 * fragment arguments, and a link switches to code login, carrying the typed number. Submit asks
 * the hosting activity to validate the phone and password, then hands it phone-password
 * credentials through loginHandler.
 */
package com.welviza.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.welviza.gamekit.android.activity.GameKitFragmentLoginActivity
import com.welviza.gamekit.databinding.GamekitLoginFragmentPhoneBinding
import com.welviza.gamekit.entities.PhonePasswordCredentials
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.tracking.GAAnalytics

class GameKitLoginPhoneFragment : GameKitBaseFragment() {
	private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null
	private val loginFragmentPhoneBinding by lazy { GamekitLoginFragmentPhoneBinding.inflate(layoutInflater) }
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?,
	): View? {
		return loginFragmentPhoneBinding.root
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		GAAnalytics.INSTANCE.logEvent("Dialog_login_by_mobile_pwd")

		// Only the close button is hidden here when going back is not allowed; the back button
		// stays visible.
		if (!GameKitFragmentLoginActivity.isBack){
			loginFragmentPhoneBinding.gamekitFragmentHead.gamekitClose .visibility=View.GONE
		}
		var gamekitPhonenumber = loginFragmentPhoneBinding.gamekitPhonenumber
		var gamekitLoginCode =  loginFragmentPhoneBinding.gamekitLoginCode
		gamekitPhonenumber.countryCode= arguments?.getString("countrycode").toString()
		gamekitPhonenumber.phoneNumber=arguments?.getString("phonenumber").toString()
		gamekitLoginCode.setOnClickListener{
			// The number and country code typed so far are passed on, so the code-login screen
			// opens with them filled in.
			GAAnalytics.INSTANCE.logEvent("Dialog_login_by_mobile_pwd_switchtocode")
			(activity as GameKitFragmentLoginActivity).toRegisterPhone(gamekitPhonenumber.phoneNumber, gamekitPhonenumber.countryCode)
		}
		loginFragmentPhoneBinding.gamekitSubmit. setOnClickListener {
			login()
		}

	}
	private fun login(){
		GAAnalytics.INSTANCE.logEvent("Dialog_login_by_mobile_pwd_confirm")
		gameKitFragmentLoginActivity?.let {
			val gamekitPhonenumber=loginFragmentPhoneBinding.gamekitPhonenumber
			val gamekitInputPassword=loginFragmentPhoneBinding.gamekitInputPassword
			// Both checks must pass before anything is sent; they run on the activity.
			if (it.checkPhone(gamekitPhonenumber.phoneNumber, gamekitPhonenumber.countryCode) && it.checkPassword(gamekitInputPassword.text.toString())) {
				// Country code and number are joined with no separator, so "86" and "5551234"
				// become "865551234". The password is trimmed before it is sent.
				it.loginHandler(PhonePasswordCredentials(gamekitPhonenumber.countryCode + gamekitPhonenumber.phoneNumber, gamekitInputPassword.text?.trim().toString()))
			}
		}?:let {
			// Reached only when the activity reference was never set in onCreate.
			merror("gameKitFragmentLoginActivity is null")
		}
	}
}
