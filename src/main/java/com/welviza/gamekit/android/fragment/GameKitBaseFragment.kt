/*
 * Base for the login and bind screens. After the view is created, it applies ThemeUtil to the view
 * tree, loads the remote-config logo into an optional logoImage view, and wires the gamekit_back
 * and gamekit_close buttons. Back navigation, from the button or from system back through a
 * callback registered in onAttach, pops the fragment back stack. When only one entry remains, back
 * instead rejects the host activity's pending static promise with a cancel error and finishes the
 * activity. Close always rejects and finishes.
 */
package com.welviza.gamekit.android.fragment

import android.content.Context
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.welviza.gamekit.R
import com.welviza.gamekit.android.activity.GameKitFragmentBindActivity
import com.welviza.gamekit.android.activity.GameKitFragmentLoginActivity
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.ThemeUtil
import com.welviza.gamekit.android.view.IconFontTextView
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.utils.PromiseInterface

open class GameKitBaseFragment : Fragment(), View.OnTouchListener {
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // logoImage is optional, but gamekit_back and gamekit_close are used without null checks,
        // so every layout built on this base must contain both.
        val imageView = view.findViewById<ImageView>(R.id.logoImage)
        ThemeUtil.refreshAllView(view)
        if (imageView != null) {
            GameKitBridge.remoteConfig?.let {
                // The activity is used as Glide's lifecycle owner, and the load is skipped if the
                // fragment has no activity.
                activity?.let { host -> Glide.with(host).load(it.loginPageLogo).into(imageView) }
            }
        }

        view.setOnTouchListener(this)
        val back = view.findViewById<IconFontTextView>(R.id.gamekit_back)
        // A count of 1 means this is the only screen, which is the same test back() uses to choose
        // between finishing and popping.
        if (parentFragmentManager.backStackEntryCount == 1) {
            back.visibility = View.GONE
        } else {
            back.visibility = View.VISIBLE
        }
        back.setOnClickListener {
            back()
        }

        view.findViewById<IconFontTextView>(R.id.gamekit_close).setOnClickListener {
            // Only a PENDING promise is rejected, so one that is already settled is left alone;
            // isPromiseInitialized is checked before the static field is read. Any other host type
            // is simply finished.
            if (activity is GameKitFragmentLoginActivity) {
                if (GameKitFragmentLoginActivity.isPromiseInitialized()) {
                    if (GameKitFragmentLoginActivity.activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                        GameKitFragmentLoginActivity.activityPromise?.reject(Throwable(getString(R.string.gamekit_cancel)))
                    }
                }
            } else if (activity is GameKitFragmentBindActivity) {
                if (GameKitFragmentBindActivity.isPromiseInitialized()) {
                    if (GameKitFragmentBindActivity.activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                        GameKitFragmentBindActivity.activityPromise?.reject(Throwable(getString(R.string.gamekit_cancel)))
                    }
                }
            }
            activity?.finish()
        }
    }

    private fun back() {
        // With a single entry, going back means leaving the flow, so the caller's promise is
        // rejected before finishing. With more entries, only this fragment is popped.
        if (parentFragmentManager.backStackEntryCount == 1) {
            mdebug("GameKitBaseFragment -> activityPromise.reject -> User cancel")
            if (activity is GameKitFragmentLoginActivity) {
                if (GameKitFragmentLoginActivity.isPromiseInitialized()) {
                    if (GameKitFragmentLoginActivity.activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                        GameKitFragmentLoginActivity.activityPromise?.reject(Throwable(getString(R.string.gamekit_cancel)))
                    }
                }
            } else if (activity is GameKitFragmentBindActivity) {
                if (GameKitFragmentBindActivity.isPromiseInitialized()) {
                    if (GameKitFragmentBindActivity.activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                        GameKitFragmentBindActivity.activityPromise?.reject(Throwable(getString(R.string.gamekit_cancel)))
                    }
                }
            }

            activity?.finish()
        } else {
            parentFragmentManager.popBackStack()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Passing true enables the callback at once, so system back runs back() instead of the
        // activity's default handling.
        val callback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                back()
            }
        }

        // Registering with this fragment as owner keeps the callback active only while the
        // fragment is started, and removes it when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, callback)
    }

    /**
     * Returning true consumes every touch on the root view, so touches do not pass through to
     * views beneath it.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean {
        return true
    }
}
