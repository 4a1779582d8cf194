/*
 * Shows which sign-in platforms the current account has linked and lets the user link the rest. On
 * each start the fragment asks the core for every platform connection and shows the hosting
 * activity's loading overlay while it waits. The result is rebuilt on the UI thread into two rows:
 * email and phone keep fixed views whose text and click action are swapped, and every other
 * platform gets an inflated button in the connected or unconnected row. Taps hand off to the
 * activity's bind or connect pages.
 */
package com.welviza.gamekit.android.fragment

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.welviza.gamekit.R
import com.welviza.gamekit.android.activity.GameKitFragmentBindActivity
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.PlatformFilter
import com.welviza.gamekit.databinding.GamekitBindFragmentBinding
import com.welviza.gamekit.entities.PlatformConnectionInfo
import com.welviza.gamekit.entities.RevealedPlatform
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.tracking.GAAnalytics

class GameKitBindFragment : GameKitBaseFragment() {
    /**
     * Held from onCreate so that callbacks arriving later still reach the page that started the
     * fetch.
     */
    private var gameKitFragmentBindActivity: GameKitFragmentBindActivity? = null
    /**
     * Inflated once, so repeated onCreateView calls return the same root, and refreshUI always
     * edits the views already on screen.
     */
    private val bindFragmentBinding: GamekitBindFragmentBinding by lazy {
        GamekitBindFragmentBinding.inflate(layoutInflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A hard cast, so the fragment must be hosted by GameKitFragmentBindActivity; any other
        // host throws here.
        gameKitFragmentBindActivity = activity as GameKitFragmentBindActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return bindFragmentBinding.root
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so returning to this page fetches and redraws the list again.
        getAccountInfo()
    }

    fun getAccountInfo() {
        // If no core is set, the method does nothing and logs nothing.
        GameKitBridge.gameKitCore?.also { gameKitCore ->
            val gameKitFragmentBindActivity = gameKitFragmentBindActivity
            if (gameKitFragmentBindActivity != null) {
                gameKitFragmentBindActivity.isShowLoadingOverlay(true)
                // A var of read-only type: += in the then callback builds a new list and reassigns
                // the variable, and the eventually lambda captures the variable, so it reads the
                // latest value.
                var platformList: List<PlatformConnectionInfo> = ArrayList<PlatformConnectionInfo>()
                val promise = gameKitCore.fetchTotalConnectPlatforms()
                promise.then {
                    platformList += it
                    mdebug("getUserPlatformConnects -> then -> ${platformList.size} -> ${Thread.currentThread().name}")
                }
                promise.otherwise {
                    mdebug("getUserPlatformConnects -> otherwise -> ${it.message} -> ${Thread.currentThread().name}")
                }
                promise.eventually {
                    gameKitFragmentBindActivity.isShowLoadingOverlay(false)
                    // refreshUI receives whatever the then callback stored; if nothing was stored
                    // it gets an empty list, and both sections end up hidden.
                    gameKitFragmentBindActivity.runOnUiThread {
                        refreshUI(platformList)
                        mdebug("getUserPlatformConnects -> otherwise -> GameKitBindFragment.isVisible=${isVisible}")
                    }
                }

            } else {
                merror("gameKitFragmentBindActivity is null")
            }
        }
    }

    private fun refreshUI(platformList: List<PlatformConnectionInfo>) {
        // Log event for dialog_link 
        GAAnalytics.INSTANCE.logEvent("Dialog_link")
        
        val gamekitConnectedContent = bindFragmentBinding.gamekitConnectedContent
        val gamekitUnconnectedContent = bindFragmentBinding.gamekitUnconnectedContent

        //CLEAR LAYOUT ALL CHILDREN
        gamekitConnectedContent.removeAllViews()
        // Without clearing, each onStart refresh would append another copy of every platform
        // button.
        gamekitUnconnectedContent.removeAllViews()

        //BINDINGVIEW
        val gamekitBindEmail = bindFragmentBinding.gamekitBindEmail
        val gamekitLoginWithEmail = bindFragmentBinding.gamekitLoginWithEmail
        val gamekitBindPhone = bindFragmentBinding.gamekitBindPhone
        val gamekitLoginWithPhoneLayout = bindFragmentBinding.gamekitLoginWithPhoneLayout
        val gamekitConnectedParent = bindFragmentBinding.gamekitConnectedParent
        val gamekitUnconnectedParent = bindFragmentBinding.gamekitUnconnectedParent
        val gamekitBindDivider = bindFragmentBinding.gamekitBindDivider

        // Email and phone views keep their previous text and listener if the list has no entry for
        // them.
        for (info in platformList) {
            val gameKitFragmentBindActivity = gameKitFragmentBindActivity
            if (gameKitFragmentBindActivity != null) {
                //EMAIL
                if (info.platform === RevealedPlatform.EMAIL) {
                    if (TextUtils.isEmpty(info.uuid)) {
                        //未绑定Email
                        gamekitBindEmail.text =
                            gameKitFragmentBindActivity.getString(R.string.gamekit_connect_email)
                        gamekitLoginWithEmail.setOnClickListener {
                            GAAnalytics.INSTANCE.logEvent("Dialog_link_choose_method", mapOf("bind_method" to "email_large_button"))
                            gameKitFragmentBindActivity.toBindEmail()
                        }
                    } else {
                        //已绑定Email
                        gamekitBindEmail.text = info.nickname
                        // Replacing the listener with an empty one drops the bind action set by an
                        // earlier refresh when the email was still unbound.
                        gamekitLoginWithEmail.setOnClickListener {}
                    }
                    //PHONE
                } else if (info.platform === RevealedPlatform.PHONE) {
                    if (TextUtils.isEmpty(info.uuid)) {
                        //未绑定Phone
                        gamekitBindPhone.text =
                            gameKitFragmentBindActivity.getString(R.string.gamekit_connect_phone)
                        gamekitLoginWithPhoneLayout.setOnClickListener {
                            GAAnalytics.INSTANCE.logEvent("Dialog_link_choose_method", mapOf("bind_method" to "mobile_large_button"))
                            gameKitFragmentBindActivity.toBindPhone()
                        }
                    } else {
                        //已绑定Phone
                        gamekitBindPhone.text =
                            info.nickname
                        // Same as email: an empty listener cancels an earlier bind action once the
                        // phone is linked.
                        gamekitLoginWithPhoneLayout.setOnClickListener {}
                    }
                } else {
                    // Email and phone reuse fixed rows; every other platform gets a newly inflated
                    // button.
                    // The held activity, not the fragment's: the list may arrive after the page
                    // closed and the fragment detached.
                    val inflaterButton: View =
                        LayoutInflater.from(gameKitFragmentBindActivity).inflate(R.layout.gamekit_platform_button, null)
                    // The platform string forms the drawable name, so a value like "x" looks up
                    // gamekit_common_logo_x; the DEVICE entry uses gamekit_float_icon instead.
                    val platformName = info.platform.platform

                    //PLATFORM ICON
                    val drawableId: Int = gameKitFragmentBindActivity.resources.getIdentifier(
                        if (RevealedPlatform.DEVICE == info.platform) "gamekit_float_icon" else "gamekit_common_logo_" + platformName,
                        "drawable", gameKitFragmentBindActivity.packageName
                    )
                    val button =
                        inflaterButton.findViewById<Button>(R.id.gamekit_platfrom_button)
                    // getIdentifier gives 0 when no drawable has that name, and then the button
                    // keeps the background from its layout.
                    if (drawableId != 0)
                        button.background =
                            ContextCompat.getDrawable(gameKitFragmentBindActivity, drawableId)


                    // An empty or null uuid counts as not linked.
                    if (TextUtils.isEmpty(info.uuid)) {
                        //未绑定
                        if (gamekitUnconnectedContent.childCount >= 1) {
                            // Every button after the first in a row gets a 12dp left margin: the
                            // first added has none, the second and later get the gap. This relies
                            // on the button's params being LinearLayout.LayoutParams; the cast
                            // throws otherwise.
                            val layoutParams = button.layoutParams as LinearLayout.LayoutParams
                            layoutParams.leftMargin =
                                gameKitFragmentBindActivity.resources.getDimension(R.dimen.gamekit_dimen_12dp)
                                    .toInt()
                            button.layoutParams = layoutParams
                        }
                        button.setOnClickListener {
                            // The event records the raw platform string as bind_method, unlike the
                            // fixed names used for the email and phone rows.
                            GAAnalytics.INSTANCE.logEvent("Dialog_link_choose_method", mapOf("bind_method" to info.platform.platform))
                            gameKitFragmentBindActivity.toConnectPage(info.platform)
                        }
                        // The listener is set before filtering, but a rejected platform is never
                        // added, so it also never counts toward the margin check above.
                        if (PlatformFilter.filter(info.platform))
                            gamekitUnconnectedContent.addView(inflaterButton)
                    } else {
                        //已绑定
                        if (gamekitConnectedContent.childCount >= 1) {
                            val layoutParams = button.layoutParams as LinearLayout.LayoutParams
                            layoutParams.leftMargin =
                                gameKitFragmentBindActivity.resources.getDimension(R.dimen.gamekit_dimen_12dp)
                                    .toInt()
                            button.layoutParams = layoutParams
                        }
                        if (PlatformFilter.filter(info.platform))
                            gamekitConnectedContent.addView(inflaterButton)
                    }
                }
            } else {
                merror("gameKitFragmentBindActivity is null")
            }
        }
        // The phone row is hidden by the filter alone, even when the list reported a phone entry.
        if (!PlatformFilter.filter(RevealedPlatform.PHONE)) {
            gamekitLoginWithPhoneLayout.visibility = View.GONE
        }
        // The view persists between refreshes, so each section shows again once it has buttons.
        if (gamekitConnectedContent.childCount <= 0) {
            gamekitConnectedParent.visibility = View.GONE
        } else {
            gamekitConnectedParent.visibility = View.VISIBLE
        }
        if (gamekitUnconnectedContent.childCount <= 0) {
            gamekitUnconnectedParent.visibility = View.GONE
        } else {
            gamekitUnconnectedParent.visibility = View.VISIBLE
        }
        // The divider shows only when both rows have buttons; for example, two linked and zero
        // unlinked hides it.
        if (gamekitConnectedContent.childCount <= 0 || gamekitUnconnectedContent.childCount <= 0) {
            gamekitBindDivider.visibility = View.GONE
        } else {
            gamekitBindDivider.visibility = View.VISIBLE
        }
    }
}
