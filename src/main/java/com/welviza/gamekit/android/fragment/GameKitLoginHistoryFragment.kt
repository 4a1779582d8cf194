/*
 * Shows the most recently used saved login and lets the user log in with it again, pick another
 * saved login from a drop-down, or go to the login-method selection screen. When the view is
 * created, it asks the core for the history accounts. Once that request settles, it moves to the
 * UI thread and shows the first entry through setCurrentUI. If there is more than one entry, it
 * also builds the drop-down adapter with an extra row whose uuid is "0", which stands for "other
 * account". currentHistory is the entry the submit button logs in with; both setCurrentUI and the
 * drop-down's item listener update it. Back presses are absorbed by a callback tied to the view
 * lifecycle.
 */
package com.welviza.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.PopupWindow
import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import com.welviza.gamekit.R
import com.welviza.gamekit.android.activity.GameKitFragmentLoginActivity
import com.welviza.gamekit.android.adapter.LoginHistoryListAdapter
import com.welviza.gamekit.android.adapter.OnItemClickListener
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.PhoneUtil
import com.welviza.gamekit.android.utils.ThemeUtil
import com.welviza.gamekit.android.utils.ToastUtil
import com.welviza.gamekit.databinding.GamekitLoginFragmentHistoryBinding
import com.welviza.gamekit.entities.LoginHistory
import com.welviza.gamekit.entities.RevealedPlatform
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.logging.minfo
import com.welviza.gamekit.tracking.GAAnalytics

class GameKitLoginHistoryFragment : GameKitBaseFragment() {

    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null
    private val loginFragmentHistoryBinding by lazy { GamekitLoginFragmentHistoryBinding.inflate(layoutInflater) }
    private var isBack = true
    private var adapter: LoginHistoryListAdapter? = null
    /**
     * Stays null until the history request returns at least one entry, so tapping submit before
     * that does nothing.
     */
    private var currentHistory: LoginHistory? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val loginActivity = activity as GameKitFragmentLoginActivity
        gameKitFragmentLoginActivity = loginActivity
        isBack = GameKitFragmentLoginActivity.isBack
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return loginFragmentHistoryBinding.root
    }

    private var onBackPressedCallback: OnBackPressedCallback? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // When the activity's static flag forbids going back, both header buttons are hidden,
        // which leaves submit and choosing another account as the only ways out.
        if (!GameKitFragmentLoginActivity.isBack){
            loginFragmentHistoryBinding.gamekitFragmentHead.gamekitBack .visibility = View.GONE
            loginFragmentHistoryBinding.gamekitFragmentHead.gamekitClose .visibility=View.GONE
        }
        loginFragmentHistoryBinding.gamekitSubmit.setOnClickListener{

            mdebug("buttonOnClick -> R.id.gamekit_submit ")

            val history = currentHistory
            if (null != history) {
                GAAnalytics.INSTANCE.logEvent(
                    "Dialog_switch_account_login_button",
                    mapOf("login_method" to history.platform.platform)
                )

                val gameKitCore = GameKitBridge.gameKitCore
                val currentPlayer = gameKitCore?.currentPlayer

                // True only when the core and its player exist, the player's platform and id match
                // the chosen entry, and the session has not expired. An expired session for the
                // same account therefore still goes through loginByLoginHistory instead of showing
                // the toast.
                val isSame: Boolean =
                    null != gameKitCore && null != currentPlayer && currentPlayer.platform == history.platform && currentPlayer.playerId == history.playerId && (currentPlayer.isExpired == false)
                if (isSame) {
                    ToastUtil.showL(R.string.gamekit_switch_other_account)
                } else {
                    gameKitFragmentLoginActivity?.loginByLoginHistory(history)
                }
            }
        }
        loginFragmentHistoryBinding.gamekitLoginSelect.setOnClickListener{
            mdebug("buttonOnClick -> R.id.gamekit_login_select ")
            GAAnalytics.INSTANCE.logEvent("Dialog_switch_account_other_account")
            gameKitFragmentLoginActivity?.toLoginSelect()
        }

        // The request is only started here; the UI is filled in later, when the promise settles.
        getLoginHistory()

        // Swallows back presses while this screen is shown
        onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                minfo("return not allowed")
            }
        }

        // Registering with viewLifecycleOwner ties the callback to the view, and onDestroyView
        // also removes it explicitly.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressedCallback!!)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        onBackPressedCallback?.remove()
    }

    private fun getLoginHistory(){
        val gameKitCore = GameKitBridge.gameKitCore
        gameKitCore?.let {
            // This list is filled by the then handler and read by the eventually handler. If the
            // request fails, nothing is added, and any later read sees zero entries.
            val list = mutableListOf<LoginHistory>()
            val promiseHistory = gameKitCore.getHistoryAccounts()

            promiseHistory.then {
                list.addAll(it)
                mdebug("loadHistoryInfoByServer list.size() - > ${list.size}")
                mdebug("loadHistoryInfoByServer list.size() - >  -> ${Thread.currentThread().name}")
            }
            promiseHistory.otherwise { throwable ->
                mdebug("loadHistoryInfoByServer - > ${throwable.message}")
                mdebug("loadHistoryInfoByServer - >  -> ${Thread.currentThread().name}")
            }
            promiseHistory.eventually {
                // The promise handlers may run off the main thread, so the UI work is posted to
                // the activity. activity?.let skips all of it if the fragment has been detached in
                // the meantime.
                gameKitFragmentLoginActivity?.runOnUiThread(Runnable {
                    activity?.let {
                        GAAnalytics.INSTANCE.logEvent(
                            "Dialog_switch_account_open",
                            mapOf("accounts_num" to list.size.toString())
                        )

                        // For example, with one entry that entry is shown, no adapter is built,
                        // and tapping the current row does nothing. With three entries the first
                        // is shown, the "0" row is appended to make four rows, and the row becomes
                        // tappable.
                        if (list.size > 0) {
                            setCurrentUI(list.first())
                            if (list.size > 1) {
                                // Placeholder entry that stands for "other account" in the drop-down
                                list.add(
                                    LoginHistory().apply {
                                        uuid = "0"
                                    })
                                // The adapter receives the whole list, so the entry already shown
                                // also appears in the drop-down, above the "other account" row.
                                adapter = LoginHistoryListAdapter(it, list)
                                loginFragmentHistoryBinding.gamekitHistoryCurrent.setOnClickListener {
                                    showHistory()
                                }

                            }
                        }
                    }
                })
            }
        }
    }
    
    private fun setCurrentUI(loginHistory:LoginHistory){
        currentHistory = loginHistory
        val platform: String = loginHistory.platform.platform

        // The drawable name is built from the platform string: the device platform uses the float
        // icon, and every other platform uses "gamekit_common_logo_" followed by its platform
        // value.
        var alias = if (RevealedPlatform.DEVICE == loginHistory.platform) "gamekit_float_icon" else "gamekit_common_logo_$platform"

        val resId: Int? = activity?.resources?.getIdentifier(alias, "drawable", activity?.packageName)
        // getIdentifier returns 0 when no drawable has that name, and in that case the previous
        // icon is left in place.
        if (null != resId && resId != 0) {
            loginFragmentHistoryBinding.gamekitLoginHistoryIcon.background =
                activity?.let { ContextCompat.getDrawable(it, resId) }
        }

        loginFragmentHistoryBinding.gamekitLoginHistoryAccount.text = getDisplayName(loginHistory)

        val gameKitCore = GameKitBridge.gameKitCore
        val currentPlayer = gameKitCore?.currentPlayer
        // Uses the same match as the submit check; when it holds, a "logged in" label is shown
        // under the account.
        val isCurrent: Boolean = (null != gameKitCore && null != currentPlayer && currentPlayer.platform == loginHistory.platform
                && currentPlayer.playerId == loginHistory.playerId
                && !currentPlayer.isExpired)

        loginFragmentHistoryBinding.gamekitLoginHistoryRecentDate.visibility =
            if (isCurrent) View.VISIBLE else View.GONE
        if (isCurrent) {
            loginFragmentHistoryBinding.gamekitLoginHistoryRecentDate.text =
                activity?.resources?.getString(R.string.gamekit_loggined)
        }
    }

    /**
     * The guest label is used for device logins and for QOOAPP logins whose nickname is empty or,
     * once trimmed, is the text "null". Phone nicknames are formatted by PhoneUtil, and any other
     * platform shows its nickname unchanged. The result is null only when a guest label is needed
     * while the fragment is detached.
     */
    private fun getDisplayName(loginHistory: LoginHistory): String? {
        return when (loginHistory.platform) {
            RevealedPlatform.DEVICE -> activity?.resources?.getString(R.string.gamekit_guest)
            RevealedPlatform.PHONE -> PhoneUtil.phoneFormat(loginHistory.nickname)
            RevealedPlatform.QOOAPP -> if(loginHistory.nickname.isNotEmpty() && "null" != loginHistory.nickname.trim()) loginHistory.nickname else activity?.resources?.getString(R.string.gamekit_guest)
            else -> loginHistory.nickname
        }
    }

    /**
     * A new popup is inflated on every tap. Because it is created as focusable, a touch outside
     * dismisses it.
     */
    private fun showHistory() {
        val view: View =
            LayoutInflater.from(activity).inflate(R.layout.gamekit_pop_login_history, null, false)
        val listView:ListView = view.findViewById(R.id.gamekit_history_list)
        listView.adapter = adapter
        ThemeUtil.refreshAllView(view)
        val popupWindow = PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true)

        // The listener is set again on the shared adapter each time, so it always dismisses the
        // popup from the latest tap.
        adapter?.let {
            it.setOnItemClickListener(object : OnItemClickListener<LoginHistory> {
                override fun onItemClick(v: View?, t: LoginHistory) {
                    // The "0" row opens the login selection screen, and any real entry becomes the
                    // current one shown above.
                    if (t.uuid == "0") {
                        GAAnalytics.INSTANCE.logEvent("Dialog_switch_account_drop_down_other_account")
                        gameKitFragmentLoginActivity?.toLoginSelect()
                    }else{
                        setCurrentUI(t)
                    }
                    popupWindow.dismiss()
                }
            })
        }

        // The negative vertical offset of one 64dp dimension lifts the popup so it overlaps the
        // anchor row instead of appearing below it.
        popupWindow.showAsDropDown(loginFragmentHistoryBinding.gamekitHistoryCurrent,0,-resources.getDimension(R.dimen.gamekit_dimen_64dp).toInt())

    }
}
