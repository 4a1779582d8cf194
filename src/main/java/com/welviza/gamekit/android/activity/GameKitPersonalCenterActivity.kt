/*
 * Shows a player center screen that picks one of two layouts from the remote config and links its
 * rows to account screens, web pages, a forum and account switching. onCreate sets the layout and
 * the unread-tips badge. onResume logs an open event and calls refresh, which reloads the current
 * player and shows or hides each row from player and remote config flags. onClick dispatches on
 * the tapped view's id, logging an analytics event before acting. Both layouts must hold the same
 * view ids, since every lookup goes through findViewById on whichever one was set.
 */
package com.welviza.gamekit.android.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.welviza.gamekit.R
import com.welviza.gamekit.WebURLKit
import com.welviza.gamekit.android.FutureFusionGameKit
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.ToastUtil
import com.welviza.gamekit.databinding.GamekitPersonalCenterCustomBinding
import com.welviza.gamekit.databinding.GamekitPersonalCenterDefaultBinding
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.tracking.GAAnalytics
import com.welviza.gamekit.tracking.TrackingKit

import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class GameKitPersonalCenterActivity : GameKitBaseActivity() {
    /**
     * Reloaded from the core on each refresh; stays null when there is no core or no current
     * player.
     */
    private var player: Player? = null
    /**
     * Only the binding passed to setContentView in onCreate is inflated; the other lazy binding is
     * never touched.
     */
    private val personalCenterCustomBinding by lazy { GamekitPersonalCenterCustomBinding.inflate(layoutInflater) }
    private val personalCenterDefaultBinding by lazy { GamekitPersonalCenterDefaultBinding.inflate(layoutInflater) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A null config or null flag fails the `== true` test, so the default layout is used.
        if (GameKitBridge.remoteConfig?.isGameStyle == true) {
            setContentView(personalCenterCustomBinding.root)
            GameKitBridge.remoteConfig?.gameStyleBackgroundURL?.let {
                Glide.with(this)
                    .load(it)
                    .into(personalCenterCustomBinding.customBg)
            }
        } else {
            setContentView(personalCenterDefaultBinding.root)
        }
        initializeToolBar(getString(R.string.gamekit_playercenter), null, R.drawable.gamekit_common_head_back_new_black)
        GameKitBridge.gameKitCore?.fetchNews()

        val tipsContent = findViewById<TextView>(R.id.personalCenter_custom_service_unread)
        // Elvis binds tighter than `>`, so this reads (tipsNumber ?: 0) > 0; a missing core hides
        // the badge, and a count of 3 shows the text "3".
        if (GameKitBridge.gameKitCore?.tipsNumber ?: 0 > 0) {
            tipsContent.visibility = View.VISIBLE
            tipsContent.text = "${GameKitBridge.gameKitCore?.tipsNumber}"
        } else {
            tipsContent.visibility = View.GONE
        }
    }

    override fun onResume() {
        super.onResume()
        GAAnalytics.INSTANCE.logEvent("user_center_home_open")
        // Running refresh here rather than in onCreate updates the rows each time the user comes
        // back from a screen opened below.
        refresh()
    }

    fun onClick(view: View) {
        // Both the connect row and the title area open the same account info screen.
        if (view.id == R.id.personalCenter_connect || view.id == R.id.gamekit_personal_title_parent) {
            //账号信息
            GAAnalytics.INSTANCE.logEvent("user_center_home_connect")
            startActivity(Intent().setClass(this, GameKitAccountInfoActivity::class.java))
        } else if (view.id == R.id.personalCenter_switch) {
            GAAnalytics.INSTANCE.logEvent("user_center_home_switch_account")
            isShowLoadingOverlay(true)
            // The player is serialized only to check that one exists and to log it; a null core or
            // player gives null, which isEmpty treats as empty, sending control to the else
            // branch.
            val oldPlayer = GameKitBridge.gameKitCore?.currentPlayer?.let { Json.encodeToString(it) }
            if (!TextUtils.isEmpty(oldPlayer)) {
                mdebug("PersonCenterActivity -> SwitchUser -> oldPlayer -> $oldPlayer")
                val promise = GameKitBridge.switchAccount()
                promise.then {
                    mdebug("PersonCenterActivity -> SwitchUser -> then -> ${Thread.currentThread().name}")
                    // finish is posted to the UI thread because the then callback may run on
                    // another thread, as the logged thread names show.
                    runOnUiThread {
                        finish()
                        mdebug("PersonCenterActivity -> SwitchUser -> then -> runOnUiThread -> ${Thread.currentThread().name}")
                    }
                }
                // On failure only a log is written, so the screen stays open with the overlay
                // cleared by eventually.
                promise.otherwise {
                    mdebug("PersonCenterActivity -> SwitchUser -> otherwise -> ${Thread.currentThread().name}")
                }
                // Runs after either outcome, so the overlay shown before the switch is always
                // taken down once the promise settles.
                promise.eventually {
                    isShowLoadingOverlay(false)
                    mdebug("PersonCenterActivity -> SwitchUser -> eventually -> ${Thread.currentThread().name}")
                }
            } else {
                isShowLoadingOverlay(false)
            }
        } else if (view.id == R.id.personalCenter_changePassword) {
            //修改密码
            GAAnalytics.INSTANCE.logEvent("user_center_home_change_password")
            startActivity(Intent(this, GameKitResetPasswordActivity::class.java))
        } else if (view.id == R.id.personalCenter_chargeHistory) {
            //充值记录
            GAAnalytics.INSTANCE.logEvent("user_center_home_charge_history")
            startActivity(Intent(this, GameKitPayHistoryActivity::class.java))
        } else if (view.id == R.id.personalCenter_custom_service) {
            //联系客服
            GAAnalytics.INSTANCE.logEvent("user_center_home_server")
            // Tapping support hides the unread badge at once; the count is fetched again when this
            // screen is destroyed.
            findViewById<TextView>(R.id.personalCenter_custom_service_unread).visibility = View.GONE
            GameKitWebActivity.startSelf(this, WebURLKit.getCustomerServiceUrl())
        } else if (view.id == R.id.personalCenter_account_info) {
            //账号信息
            GAAnalytics.INSTANCE.logEvent("user_center_home_account_info")
            GameKitWebActivity.startSelf(this, WebURLKit.getAccountInfoUrl())
        } else if (view.id == R.id.personalCenter_bbs) {
            //论坛
            GAAnalytics.INSTANCE.logEvent("user_center_home_forum")
            // The forum needs both a game role and a remote config; with both present but neither
            // forum flag set, the tap only logs its event.
            if (GameKitBridge.currentGameRole == null || GameKitBridge.remoteConfig == null) {
                ToastUtil.showL(R.string.gamekit_bbs_not_login_game)
            } else {
                if (GameKitBridge.remoteConfig?.ktplayAllowed == true) {
                    GAAnalytics.INSTANCE.logEvent("user_center_forum_open")
                    FutureFusionGameKit.ktPlay.show()
                } else if (GameKitBridge.remoteConfig?.plugAllowed == true) {
                    GAAnalytics.INSTANCE.logEvent("user_center_forum_open")
                    FutureFusionGameKit.plug.show(true)
                }
            }
        } else if (view.id == R.id.personalCenter_account_deletion) {
            GAAnalytics.INSTANCE.logEvent("user_center_home_deregister")
            GameKitWebActivity.startSelf(this, WebURLKit.getAccountDeletionUrl())
            // A second event goes to the MDATA tracking consumer after the deletion page is
            // launched.
            GameKitBridge.logEvent("delete_account", null, TrackingKit.TrackingConsumer.MDATA)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Fetching news again here lets the tips count reflect what was read on this screen.
        GameKitBridge.gameKitCore?.fetchNews()
    }

    private fun refresh() {
        // the current player, so a bind or password set from the rows below shows on return
        player = GameKitBridge.gameKitCore?.currentPlayer
        findViewById<TextView>(R.id.gamekit_personal_text_uid).text = "ID:${player?.playerId}"
        val roleServerName = findViewById<TextView>(R.id.gamekit_personal_text_roleservername)
        // A null role gives a null server name, which isEmpty treats as empty, so the row is
        // hidden.
        if (TextUtils.isEmpty(GameKitBridge.currentGameRole?.serverName)) {
            roleServerName.visibility = View.GONE
        } else {
            roleServerName.visibility = View.VISIBLE
            roleServerName.text = GameKitBridge.currentGameRole?.serverName ?: ""
        }
        val roleName = findViewById<TextView>(R.id.gamekit_personal_text_rolename)
        if (TextUtils.isEmpty(GameKitBridge.currentGameRole?.roleName)) {
            roleName.visibility = View.GONE
        } else {
            roleName.visibility = View.VISIBLE
            roleName.text = GameKitBridge.currentGameRole?.roleName ?: ""
        }
        val changePassword = findViewById<ConstraintLayout>(R.id.personalCenter_changePassword)
        // With no player, the null-safe check is false and the password row is hidden.
        if (player?.enableResetPassword == true) {
            changePassword.visibility = View.VISIBLE
        } else {
            changePassword.visibility = View.GONE
        }

        val switchLayout = findViewById<ConstraintLayout>(R.id.personalCenter_switch)
        // Each remote config row uses `== true`, so a missing config hides every optional row.
        if (GameKitBridge.remoteConfig?.accountSwitchingAllowed == true) {
            switchLayout.visibility = View.VISIBLE
        } else {
            switchLayout.visibility = View.GONE
        }

        val customService = findViewById<ConstraintLayout>(R.id.personalCenter_custom_service)
        if (GameKitBridge.remoteConfig?.supportAllowed == true) {
            customService.visibility = View.VISIBLE
        } else {
            customService.visibility = View.GONE
        }

        val accountInfo = findViewById<ConstraintLayout>(R.id.personalCenter_account_info)
        if (GameKitBridge.remoteConfig?.securityCenterAllowed == true) {
            accountInfo.visibility = View.VISIBLE
        } else {
            accountInfo.visibility = View.GONE
        }

        val bbs = findViewById<ConstraintLayout>(R.id.personalCenter_bbs)
        val bbsDivider = findViewById<View>(R.id.personalCenter_bbs_divider)
        if (GameKitBridge.remoteConfig?.forumAllowed == true) {
            bbs.visibility = View.VISIBLE
            // The divider is only ever set visible here, never gone, so without support its layout
            // default visibility stays in place.
            if (GameKitBridge.remoteConfig?.supportAllowed == true) {
                bbsDivider.visibility = View.VISIBLE
            }
        } else {
            bbs.visibility = View.GONE
        }
    }

}
