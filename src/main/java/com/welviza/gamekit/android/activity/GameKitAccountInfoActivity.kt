/*
 * Shows the player's account-connection screen, with one row per platform: the linked nickname for
 * connected ones, or a tappable row that starts binding for the rest. onCreate picks the
 * game-style or default layout from remote config, subscribes to the view model's users LiveData,
 * then calls getAccountInfo. getAccountInfo fetches connections from the core and, once the fetch
 * settles, passes the list to the view model's filter on the UI thread. Each users emission
 * rebuilds the rows through showAccountInfo. After a successful bind, turnToConnectPage runs
 * getAccountInfo again so the rows refresh.
 */
package com.welviza.gamekit.android.activity

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.bumptech.glide.Glide
import com.welviza.gamekit.R
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.utils.PhoneUtil
import com.welviza.gamekit.android.utils.ThemeUtil
import com.welviza.gamekit.android.utils.ToastUtil
import com.welviza.gamekit.android.viewmodel.AccountInfoViewModel
import com.welviza.gamekit.databinding.GamekitAccountInfoConnectItemBinding
import com.welviza.gamekit.databinding.GamekitAccountInfoCustomBinding
import com.welviza.gamekit.databinding.GamekitAccountInfoDefaultBinding
import com.welviza.gamekit.entities.ConnectPlatform
import com.welviza.gamekit.entities.PlatformConnectionInfo
import com.welviza.gamekit.entities.Player
import com.welviza.gamekit.entities.RevealedPlatform
import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.tracking.GAAnalytics
import com.welviza.gamekit.utils.Promise

internal class GameKitAccountInfoActivity : GameKitBaseActivity() {

    /**
     * Set in onCreate, and every use goes through a safe call, so an unset model turns those calls
     * into no-ops.
     */
    private var viewModel: AccountInfoViewModel? = null

    /**
     * Lazy so that only the layout chosen in onCreate is ever inflated.
     */
    private val accountInfoDefaultBinding: GamekitAccountInfoDefaultBinding by lazy {
        GamekitAccountInfoDefaultBinding.inflate(
            layoutInflater
        )
    }

    private val accountInfoCustomBinding: GamekitAccountInfoCustomBinding by lazy {
        GamekitAccountInfoCustomBinding.inflate(
            layoutInflater
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = ViewModelProvider(this).get(AccountInfoViewModel::class.java)
        // The custom layout is used only when remote config exists and isGameStyle is true; a null
        // config or a null flag falls back to the default layout.
        if (GameKitBridge.remoteConfig != null && GameKitBridge.remoteConfig?.isGameStyle == true) {
            setContentView(accountInfoCustomBinding.root)
            GameKitBridge.remoteConfig?.gameStyleBackgroundURL?.let {
                Glide.with(this).load(it)
                    .into(accountInfoCustomBinding.customBg)
            }
        } else {
            setContentView(accountInfoDefaultBinding.root)
        }
        initializeToolBar(
            getString(R.string.gamekit_account_connect),
            null,
            R.drawable.gamekit_common_head_back_new_black
        )

        // The observer is bound to this activity's lifecycle. Each emission rebuilds all rows and
        // reveals the policy text, which stays hidden until the first data arrives.
        viewModel?.users?.observe(this, {
            showAccountInfo(it)
            findViewById<TextView>(R.id.gamekit_account_info_policy).visibility = View.VISIBLE
            mdebug("getUserPlatformConnects -> then -> viewModel.getUsers().observe")
        })

        // Starts the first load; later reloads come from a successful bind.
        getAccountInfo()
    }

    override fun onResume() {
        super.onResume()
        GAAnalytics.INSTANCE.logEvent("user_center_connect_open")
    }

    private fun showAccountInfo(data: List<PlatformConnectionInfo>) {
        val container = findViewById<LinearLayout>(R.id.gamekit_account_info_layout)
        // Clearing first makes repeated emissions, such as the one after a bind, replace the rows
        // rather than append to them.
        if (container.childCount > 0) container.removeAllViews()
        data.forEach {
            val connectItem =
                GamekitAccountInfoConnectItemBinding.inflate(
                    layoutInflater,
                    container,
                    false
                )
            connectItem.root.also { layout ->
                val platformName = it.platform.platform
                // Platform icons are looked up by drawable name
                val iconName = if (RevealedPlatform.DEVICE == it.platform) {
                    "gamekit_float_icon"
                } else {
                    "gamekit_common_logo_$platformName"
                }
                // getIdentifier returns 0 when no drawable has that name; the icon then keeps its
                // layout default. For example, platform "google" looks up
                // gamekit_common_logo_google.
                val platformIconId = resources.getIdentifier(iconName, "drawable", packageName)
                if (platformIconId != 0) {
                    connectItem.gamekitConnectedIcon.background =
                        ContextCompat.getDrawable(this, platformIconId)
                }

                // Listed names get a capitalised first letter ("google" becomes "Google"), phone
                // and email use localized hints, and any other name is uppercased ("vk" becomes
                // "VK").
                connectItem.gamekitConnectedPlatform.text = platformName.let { name ->
                    when {
                        name in listOf("facebook", "google", "line", "twitter") && name.isNotEmpty() -> {
                            name.replaceFirst(
                                name[0],
                                name[0].uppercaseChar()
                            )
                        }
                        name == "qooapp" -> "QooApp"
                        name == "phone" -> getString(R.string.gamekit_hint_phone)
                        name == "email" -> getString(R.string.gamekit_hint_email)
                        else -> name.uppercase()
                    }
                }
                // A non-empty uuid marks the platform as connected and shows its nickname;
                // otherwise the row shows the unconnected label and becomes clickable.
                if (!TextUtils.isEmpty(it.uuid)) {
                    connectItem.gamekitConnectedUsername.visibility = View.VISIBLE
                    connectItem.gamekitConnectedUsername.text = when (it.platform) {
                        RevealedPlatform.QOOAPP -> {
                            // An empty nickname or the literal text "null" (after trimming) shows
                            // the guest string instead.
                            if (it.nickname.isEmpty() || "null" == it.nickname.trim()) {
                                resources.getString(
                                    R.string.gamekit_guest
                                )
                            } else {
                                it.nickname
                            }
                        }
                        RevealedPlatform.PHONE -> {
                            PhoneUtil.phoneFormat(it.nickname)
                        }
                        else -> {
                            it.nickname
                        }
                    }
                } else {
                    connectItem.gamekitUnconnected.visibility = View.VISIBLE
                    layout.setOnClickListener { _ -> turnToConnectPage(it.platform) }
                }
                container.addView(layout)
                // Because the container was cleared at the start, childCount equals data.size only
                // after the last row is added, so only the final row loses its divider; an empty
                // list adds no rows.
                if (container.childCount == data.size) {
                    container.getChildAt(data.size - 1)
                        .findViewById<View>(R.id.gamekit_bind_divider).visibility =
                        View.GONE
                }
            }
        }
        // Hides the overlay that getAccountInfo showed before fetching.
        isShowLoadingOverlay(false)
        ThemeUtil.refreshAllView(container)
    }

    private fun turnToConnectPage(platform: RevealedPlatform) {
        GAAnalytics.INSTANCE.logEvent(
            "user_center_connect_action",
            mapOf("link_platform" to platform.platform)
        )
        // Each listed platform opens the bind flow for the matching ConnectPlatform. Any other
        // value, such as DEVICE, gets a rejected promise, so the otherwise branch shows "no
        // platform".
        val pi = when (platform) {
            RevealedPlatform.FACEBOOK -> GameKitFragmentBindActivity
                .bind(this, ConnectPlatform.FACEBOOK)
            RevealedPlatform.GOOGLE -> GameKitFragmentBindActivity
                .bind(this, ConnectPlatform.GOOGLE)
            RevealedPlatform.LINE -> GameKitFragmentBindActivity
                .bind(this, ConnectPlatform.LINE)
            RevealedPlatform.EMAIL -> GameKitFragmentBindActivity
                .bind(this, ConnectPlatform.EMAIL)
            RevealedPlatform.PHONE -> GameKitFragmentBindActivity
                .bind(this, ConnectPlatform.PHONE)
            RevealedPlatform.QOOAPP -> GameKitFragmentBindActivity
                .bind(this, ConnectPlatform.QOOAPP)
            RevealedPlatform.VK -> GameKitFragmentBindActivity
                .bind(this, ConnectPlatform.VK)
            RevealedPlatform.TWITTER -> GameKitFragmentBindActivity
                .bind(this, ConnectPlatform.TWITTER)
            else -> Promise.rejectedPromise<Player>(Throwable("no platform"))
        }
        pi.then {
            ToastUtil.showL(R.string.gamekit_connect_success)
            // The reload is posted to the UI thread because it touches views and the overlay.
            runOnUiThread {
                getAccountInfo()
            }
        }
        pi.otherwise { error ->
            error.message?.let { ToastUtil.showL(it) }
        }
    }

    private fun getAccountInfo() {
        // With no core, nothing happens: no overlay is shown and the rows are not loaded.
        GameKitBridge.gameKitCore?.let { core ->
            isShowLoadingOverlay(true)
            mdebug("getUserPlatformConnects -> getAccountInfo ->")
            // Starts empty, so on failure filter still receives an empty list.
            var platformList: List<PlatformConnectionInfo> = ArrayList()
            val pi = core.fetchTotalConnectPlatforms()
            pi.then { data ->
                platformList = platformList + data
                mdebug("getUserPlatformConnects -> then -> ${platformList.size} -> ${Thread.currentThread().name}")
            }
            pi.otherwise { error ->
                mdebug("getUserPlatformConnects -> otherwise -> ${error.message} -> ${Thread.currentThread().name}")
            }
            // eventually runs after success or failure alike, so filter is called, and the
            // observer can fire, in both cases.
            pi.eventually {
                runOnUiThread {
                    mdebug("getUserPlatformConnects -> eventually ->  -> ${Thread.currentThread().name}")
                    viewModel?.filter(platformList)
                }
            }
        }
    }
}
