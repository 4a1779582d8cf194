/*
 * Shows the quick-play login screen for the host login activity. When the view is ready it logs a
 * "Dialog_quick_play" analytics event and hides the header's back and close buttons. It then hides
 * each platform login option that PlatformFilter reports as not enabled. The binding is created
 * lazily and reused, so every onCreateView returns the same root view. The host activity is
 * captured by cast in onCreate, so this fragment must be attached to a
 * GameKitFragmentLoginActivity.
 */
package com.welviza.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.welviza.gamekit.android.activity.GameKitFragmentLoginActivity
import com.welviza.gamekit.android.utils.PlatformFilter
import com.welviza.gamekit.databinding.GamekitLoginFragmentQuickBinding
import com.welviza.gamekit.entities.RevealedPlatform
import com.welviza.gamekit.tracking.GAAnalytics

class GameKitLoginQuickFragment : GameKitBaseFragment() {

    /**
     * Assigned once in onCreate. It stays null until then.
     */
    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null

    /**
     * Inflated on first access with the fragment's own layoutInflater. Because of lazy, a view
     * recreated from the back stack reuses this same binding and root.
     */
    private val loginFragmentQuickBinding by lazy { GamekitLoginFragmentQuickBinding.inflate(layoutInflater) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The `as` cast throws if the host activity is of another type or is absent.
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return loginFragmentQuickBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Logged on every view creation, so coming back to this fragment logs the event again.
        GAAnalytics.INSTANCE.logEvent("Dialog_quick_play")

        loginFragmentQuickBinding.gamekitFragmentHead.apply {
            // Both header buttons are hidden unconditionally, so this screen offers no back or
            // close action from its header.
            gamekitBack.visibility = View.GONE
            gamekitClose.visibility = View.GONE
        }


        // Runs after the binding's views exist, so every platform view can be hidden here.
        filter()
    }

    // Hides the login options for platforms that are not enabled
    private fun filter() {
        // Each check can only hide a view and never shows one, so an enabled platform keeps the
        // visibility set in the layout. For example, if PlatformFilter.filter(PHONE) returns
        // false, the register-with-phone view becomes GONE and the others are unaffected.
        if (!PlatformFilter.filter(RevealedPlatform.PHONE)) {
            loginFragmentQuickBinding.gamekitRegistWithPhone.visibility = View.GONE
        }
        if (!PlatformFilter.filter(RevealedPlatform.EMAIL)) {
            loginFragmentQuickBinding.gamekitLoginWithEmail.visibility = View.GONE
        }
        if (!PlatformFilter.filter(RevealedPlatform.GOOGLE)) {
            loginFragmentQuickBinding.gamekitLoginStyleSelectorGoogle.visibility = View.GONE
        }
        if (!PlatformFilter.filter(RevealedPlatform.FACEBOOK)) {
            loginFragmentQuickBinding.gamekitLoginStyleSelectorFacebook.visibility = View.GONE
        }
        if (!PlatformFilter.filter(RevealedPlatform.VK)) {
            loginFragmentQuickBinding.gamekitLoginStyleSelectorVk.visibility = View.GONE
        }
        if (!PlatformFilter.filter(RevealedPlatform.LINE)) {
            loginFragmentQuickBinding.gamekitLoginStyleSelectorLine.visibility = View.GONE
        }
        if (!PlatformFilter.filter(RevealedPlatform.TWITTER)) {
            loginFragmentQuickBinding.gamekitLoginStyleSelectorTwitter.visibility = View.GONE
        }
        if (!PlatformFilter.filter(RevealedPlatform.WECHAT)) {
            loginFragmentQuickBinding.gamekitLoginStyleSelectorWx.visibility = View.GONE
        }
        if (!PlatformFilter.filter(RevealedPlatform.TENCENT)) {
            loginFragmentQuickBinding.gamekitLoginStyleSelectorQq.visibility = View.GONE
        }
        if (!PlatformFilter.filter(RevealedPlatform.TWITTER)) {
            loginFragmentQuickBinding.gamekitLoginStyleSelectorTwitter.visibility = View.GONE
        }
        // Like every check above, this one is independent, so any mix of platforms can end up
        // hidden, including all of them.
        if (!PlatformFilter.filter(RevealedPlatform.QOOAPP)) {
            loginFragmentQuickBinding.gamekitLoginStyleSelectorQooapp.visibility = View.GONE
        }
    }
}
