/*
 * Shows the user's purchase history in a list. onCreate picks one of two layouts based on remote
 * config, then wires a view model whose data feeds the list adapter, and then calls getPayHistory.
 * That method asks the SDK core for past orders and pushes them into the view model on the UI
 * thread, so the observer fills the adapter, not getPayHistory itself. The loading overlay is
 * shown while the request runs and is hidden once it settles, whether it succeeds or fails.
 */
package com.welviza.gamekit.android.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.welviza.gamekit.R
import com.welviza.gamekit.android.adapter.OnItemClickListener
import com.welviza.gamekit.android.adapter.PayHistoryAdapter
import com.welviza.gamekit.android.utils.GameKitBridge
import com.welviza.gamekit.android.viewmodel.GameKitViewModel
import com.welviza.gamekit.databinding.GamekitPayHistoryCustomBinding
import com.welviza.gamekit.databinding.GamekitPayHistoryDefaultBinding
import com.welviza.gamekit.payment.entities.PayOrder
import com.welviza.gamekit.tracking.GAAnalytics

/**
 *@description:  支付历史记录
 */
class GameKitPayHistoryActivity : GameKitBaseActivity() {

    /**
     * Holds the order list. Updating it is the only way orders reach the adapter.
     */
    private var viewModel: GameKitViewModel<List<PayOrder>>? = null
    private var adapter: PayHistoryAdapter? = null

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both bindings are inflated every time, but only one root becomes the content view.
        GamekitPayHistoryDefaultBinding.inflate(layoutInflater).run {

            GamekitPayHistoryCustomBinding.inflate(layoutInflater).apply {
                // The game-style layout is used only when a remote config exists and isGameStyle
                // is true. A missing config falls back to the default layout.
                if (GameKitBridge.remoteConfig != null && GameKitBridge.remoteConfig!!.isGameStyle) {
                    setContentView(this.root)
                    Glide.with(this@GameKitPayHistoryActivity).load(GameKitBridge.remoteConfig?.gameStyleBackgroundURL).into(
                        customBg,
                    )
                } else {
                    setContentView(this@run.root)
                }

                initializeToolBar(
                    getString(R.string.gamekit_recharge_record),
                    null,
                    R.drawable.gamekit_common_head_back_new_black
                )

                // The class key comes from a throwaway GameKitViewModel instance. The provider
                // returns the activity-scoped view model of that class, not this new instance.
                viewModel = ViewModelProvider(this@GameKitPayHistoryActivity)[GameKitViewModel<List<PayOrder>>()::class.java]
                viewModel?.recentData()?.let {

                    it.observe(this@GameKitPayHistoryActivity) {
                        // Each emission replaces the whole adapter list and redraws every row.
                        adapter?.setData(it)
                        adapter?.notifyDataSetChanged()
                    }
                }

                adapter = PayHistoryAdapter(
                    this@GameKitPayHistoryActivity, listOf()
                ).also {
                    it.setOnItemClickListener(object : OnItemClickListener<PayOrder> {
                        override fun onItemClick(v: View?, t: PayOrder) {

                        }

                    })
                }

                // The list is looked up by id in whichever layout was set above, so both layouts
                // need a RecyclerView with this id.
                findViewById<RecyclerView>(R.id.gamekit_pay_history_layout).apply {
                    this.layoutManager = LinearLayoutManager(this@GameKitPayHistoryActivity)
                    this.adapter = this@GameKitPayHistoryActivity.adapter
                }

                getPayHistory()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Logged on every resume, including returns from other screens, not only on first open.
        GAAnalytics.INSTANCE.logEvent("user_center_charge_records_open")
    }


    private fun getPayHistory() {
        // If the SDK core is absent, nothing is requested, no overlay is shown, and the list stays
        // empty.
        GameKitBridge.gameKitCore?.run {
            isShowLoadingOverlay(true)
            var payOrders: List<PayOrder> = listOf()
            getHistoryOrders().apply {
                then { _, orders ->
                    payOrders += orders
                }
                // On failure payOrders stays empty, so eventually still publishes an empty list
                // and hides the overlay.
                otherwise { _, _ ->

                }
                eventually {
                    // Updates to the view model and adapter are posted to the UI thread instead of
                    // running in the promise callback.
                    runOnUiThread {
                        // updateData triggers the observer set in onCreate, and the open position
                        // is set right after. For example, 2 orders open row 0, while 0 or 3
                        // orders leave every row closed.
                        viewModel?.updateData(payOrders)
                        // Expand the first record when there are only one or two
                        when (payOrders.size) {
                            in 1..2 -> adapter?.setOpenPosition(0)
                            else -> {}
                        }
                        isShowLoadingOverlay(false)
                    }
                }
            }
        }
    }
}
