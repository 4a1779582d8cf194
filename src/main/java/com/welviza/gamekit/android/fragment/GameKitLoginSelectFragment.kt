/*
 * Shows the login selection screen inside GameKitFragmentLoginActivity, in one of three layouts
 * picked from the recommended login platform in GameKitBridge.remoteConfig: the default, an
 * email-first layout or a phone-first layout. onCreate stores the host activity, onCreateView
 * inflates exactly one binding, and onViewCreated reads widgets through the getter properties, so
 * the getters work only after onCreateView has run. onViewCreated then hides the close button and
 * each login option that PlatformFilter rejects. In the email and phone layouts it also hands the
 * typed address or number to the activity when Next is tapped.
 */
package com.welviza.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.welviza.gamekit.R
import com.welviza.gamekit.android.activity.GameKitFragmentLoginActivity
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.PlatformFilter
import com.welviza.gamekit.databinding.GamekitFragmentHeadBinding
import com.welviza.gamekit.databinding.GamekitLoginFragmentSelectBinding
import com.welviza.gamekit.databinding.GamekitLoginFragmentSelectEmailBinding
import com.welviza.gamekit.databinding.GamekitLoginFragmentSelectPhoneBinding
import com.welviza.gamekit.entities.RevealedPlatform
import com.welviza.gamekit.tracking.GAAnalytics

/**
 * Holds only nullable binding references; which of the three is set decides every later branch in
 * onViewCreated.
 */
internal class GameKitLoginSelectFragment : GameKitBaseFragment() {

    /**
     * Set in onCreate and used for navigation calls and for id lookups across the activity's
     * views.
     */
    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null
    private var loginFragmentSelectBinding: GamekitLoginFragmentSelectBinding? = null
    private var loginFragmentSelectPhoneBinding: GamekitLoginFragmentSelectPhoneBinding? = null
    private var loginFragmentSelectEmailBinding: GamekitLoginFragmentSelectEmailBinding? = null
    /**
     * After onCreateView exactly one of the three bindings is non-null, and each property picks
     * the view from that one. The properties are read anew each time, so a recreated view's
     * widgets are used rather than the first view's.
     */
    private val fragmentHeadBinding: GamekitFragmentHeadBinding?
        get() = loginFragmentSelectBinding?.gamekitFragmentHead
            ?: loginFragmentSelectPhoneBinding?.gamekitFragmentHead
            ?: loginFragmentSelectEmailBinding?.gamekitFragmentHead
    /**
     * Each button getter checks the email binding, then phone, then default; since only one
     * binding is set, the order does not change the result.
     */
    private val gamekitLoginStyleSelectorFacebook: Button?
        get() = loginFragmentSelectEmailBinding?.gamekitLoginStyleSelectorFacebook
            ?: loginFragmentSelectPhoneBinding?.gamekitLoginStyleSelectorFacebook
            ?: loginFragmentSelectBinding?.gamekitLoginStyleSelectorFacebook
    private val gamekitLoginStyleSelectorGoogle: Button?
        get() = loginFragmentSelectEmailBinding?.gamekitLoginStyleSelectorGoogle
            ?: loginFragmentSelectPhoneBinding?.gamekitLoginStyleSelectorGoogle
            ?: loginFragmentSelectBinding?.gamekitLoginStyleSelectorGoogle
    private val gamekitLoginStyleSelectorLine: Button?
        get() = loginFragmentSelectEmailBinding?.gamekitLoginStyleSelectorLine
            ?: loginFragmentSelectPhoneBinding?.gamekitLoginStyleSelectorLine
            ?: loginFragmentSelectBinding?.gamekitLoginStyleSelectorLine
    private val gamekitLoginStyleSelectorVk: Button?
        get() = loginFragmentSelectEmailBinding?.gamekitLoginStyleSelectorVk
            ?: loginFragmentSelectPhoneBinding?.gamekitLoginStyleSelectorVk
            ?: loginFragmentSelectBinding?.gamekitLoginStyleSelectorVk
    private val gamekitLoginStyleSelectorTwitter: Button?
        get() = loginFragmentSelectEmailBinding?.gamekitLoginStyleSelectorTwitter
            ?: loginFragmentSelectPhoneBinding?.gamekitLoginStyleSelectorTwitter
            ?: loginFragmentSelectBinding?.gamekitLoginStyleSelectorTwitter
    private val gamekitLoginStyleSelectorQooApp: Button?
        get() = loginFragmentSelectEmailBinding?.gamekitLoginStyleSelectorQooapp
            ?: loginFragmentSelectPhoneBinding?.gamekitLoginStyleSelectorQooapp
            ?: loginFragmentSelectBinding?.gamekitLoginStyleSelectorQooapp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The hard cast makes hosting by GameKitFragmentLoginActivity a precondition: any other
        // host, or no host, throws here.
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }

    /**
     * 这个fragment 分为 默认，仅邮箱，仅电话 三种界面
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no remote config the default layout is used; the same layout also covers any
        // recommended platform other than EMAIL or PHONE, including a null one.
        return if (GameKitBridge.remoteConfig == null) {
            loginFragmentSelectBinding = GamekitLoginFragmentSelectBinding.inflate(layoutInflater)
            loginFragmentSelectBinding!!.root
        } else {
            // Example: recommendLoginPlatform == PHONE inflates the phone layout, so only
            // loginFragmentSelectPhoneBinding is non-null afterwards.
            when (GameKitBridge.remoteConfig?.recommendLoginPlatform) {
                RevealedPlatform.EMAIL -> {
                    loginFragmentSelectEmailBinding = GamekitLoginFragmentSelectEmailBinding.inflate(layoutInflater)
                    loginFragmentSelectEmailBinding!!.root
                }
                RevealedPlatform.PHONE -> {
                    loginFragmentSelectPhoneBinding = GamekitLoginFragmentSelectPhoneBinding.inflate(layoutInflater)
                    loginFragmentSelectPhoneBinding!!.root
                }
                else -> {
                    loginFragmentSelectBinding = GamekitLoginFragmentSelectBinding.inflate(layoutInflater)
                    loginFragmentSelectBinding!!.root
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Logged on every view creation, so a recreated view logs the event again.
        GAAnalytics.INSTANCE.logEvent("Dialog_new_account")

        // 关闭按钮
        if (!GameKitFragmentLoginActivity.isBack) {
            // isBack is read from the activity class rather than from this instance; when it is
            // false the close button in the shared header is removed.
            fragmentHeadBinding?.gamekitClose?.visibility = View.GONE
        }

        // third login
        if (!PlatformFilter.filter(RevealedPlatform.GOOGLE)) {
            // A false result from PlatformFilter.filter removes that button with GONE, so it takes
            // no space; a button absent from the current layout is skipped by the null-safe call.
            gamekitLoginStyleSelectorGoogle?.visibility = View.GONE
        }
        if (!PlatformFilter.filter(RevealedPlatform.FACEBOOK)) {
            gamekitLoginStyleSelectorFacebook?.visibility = View.GONE
        }
        if (!PlatformFilter.filter(RevealedPlatform.VK)) {
            gamekitLoginStyleSelectorVk?.visibility = View.GONE
        }
        if (!PlatformFilter.filter(RevealedPlatform.LINE)) {
            gamekitLoginStyleSelectorLine?.visibility = View.GONE
        }
        if (!PlatformFilter.filter(RevealedPlatform.QOOAPP)) {
            gamekitLoginStyleSelectorQooApp?.visibility = View.GONE
        }
        if (!PlatformFilter.filter(RevealedPlatform.TWITTER)) {
            gamekitLoginStyleSelectorTwitter?.visibility = View.GONE
        }
        // This branch test repeats the one in onCreateView so the visibility rules match the
        // layout that was inflated.
        if (GameKitBridge.remoteConfig == null) {
            // phone
            if (!PlatformFilter.filter(RevealedPlatform.PHONE)) {
                // These two views are found by id through the activity, not the binding, so they
                // are matched anywhere in the activity's view hierarchy, and a missing one is
                // skipped.
                gameKitFragmentLoginActivity?.findViewById<View>(R.id.gamekit_login_with_phone)?.visibility = View.GONE
                gameKitFragmentLoginActivity?.findViewById<View>(R.id.gamekit_login_with_phone_layout)?.visibility = View.GONE
            }

            // mail
            if (!PlatformFilter.filter(RevealedPlatform.EMAIL)) {
                // Only the default binding is consulted here, matching the layout chosen when
                // remote config is null.
                loginFragmentSelectBinding?.gamekitLoginWithEmail?.visibility = View.GONE
            }
        } else {
            when (GameKitBridge.remoteConfig?.recommendLoginPlatform) {
                // The email-first layout gets no email toggle, since email entry is its main
                // field, but it may still carry the phone option.
                RevealedPlatform.EMAIL -> {
                    // phone
                    if (!PlatformFilter.filter(RevealedPlatform.PHONE)) {
                        gameKitFragmentLoginActivity?.findViewById<View>(R.id.gamekit_login_with_phone)?.visibility = View.GONE
                        gameKitFragmentLoginActivity?.findViewById<View>(R.id.gamekit_login_with_phone_layout)?.visibility = View.GONE
                    }
                    // The listener reads the input field when tapped, not when attached, so the
                    // text typed at that moment is passed to toLoginEmail.
                    loginFragmentSelectEmailBinding?.gamekitNext?.setOnClickListener {
                        GAAnalytics.INSTANCE.logEvent("Dialog_new_account_next")
                        val inputEmail = loginFragmentSelectEmailBinding?.gamekitInputEmail
                        gameKitFragmentLoginActivity?.toLoginEmail(inputEmail?.text.toString())
                    }
                }
                // The phone-first layout gets no phone toggle, only the email one and the Next
                // handler.
                RevealedPlatform.PHONE -> {

                    // mail
                    if (!PlatformFilter.filter(RevealedPlatform.EMAIL)) {
                        loginFragmentSelectPhoneBinding?.gamekitLoginWithEmail?.visibility = View.GONE
                    }
                    loginFragmentSelectPhoneBinding?.gamekitNext?.setOnClickListener {
                        GAAnalytics.INSTANCE.logEvent("Dialog_new_account_next")
                        val phonenumberview = loginFragmentSelectPhoneBinding?.gamekitPhonenumber
                        // The activity is called only when the phone number view exists; it
                        // receives the number and country code as two separate values.
                        if (phonenumberview != null) {
                            gameKitFragmentLoginActivity?.toLoginPhone(phonenumberview.phoneNumber, phonenumberview.countryCode)
                        }
                    }
                }
                else -> {

                    // phone
                    if (!PlatformFilter.filter(RevealedPlatform.PHONE)) {
                        gameKitFragmentLoginActivity?.findViewById<View>(R.id.gamekit_login_with_phone)?.visibility = View.GONE
                        gameKitFragmentLoginActivity?.findViewById<View>(R.id.gamekit_login_with_phone_layout)?.visibility = View.GONE
                    }

                    // mail
                    if (!PlatformFilter.filter(RevealedPlatform.EMAIL)) {
                        loginFragmentSelectBinding?.gamekitLoginWithEmail?.visibility = View.GONE
                    }
                }
            }
        }
    }
}
