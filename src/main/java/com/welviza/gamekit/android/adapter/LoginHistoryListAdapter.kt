/*
 * Builds the rows of the account-switch drop-down from a list of LoginHistory entries and forwards
 * row taps to one listener. getView inflates a fresh row on each call and ignores convertView. It
 * fills the row according to the kind of entry. It then wires a click that passes the row view and
 * its entry to the listener given to setOnItemClickListener.
 */
package com.welviza.gamekit.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import androidx.core.content.ContextCompat
import com.welviza.gamekit.R
import com.welviza.gamekit.android.utils.PhoneUtil
import com.welviza.gamekit.databinding.GamekitLoginHistoryItemBinding
import com.welviza.gamekit.entities.LoginHistory
import com.welviza.gamekit.entities.RevealedPlatform

/**
 * The accounts of the switch-account drop-down: platform icon and name. The entry with uuid "0"
 * is the "other account" row.
 */
class LoginHistoryListAdapter(private val context: Context, private val data: MutableList<LoginHistory>) : BaseAdapter() {

    /**
     * Null until it is set; taps before then do nothing.
     */
    private var onItemClickListener: OnItemClickListener<LoginHistory>? = null

    fun setOnItemClickListener(listener: OnItemClickListener<LoginHistory>) {
        onItemClickListener = listener
    }

    override fun getCount(): Int = data.size

    override fun getItem(position: Int): LoginHistory = data[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val binding = GamekitLoginHistoryItemBinding.inflate(LayoutInflater.from(context), parent, false)
        val item = data[position]
        // The special row hides the icon and shows a fixed label in place of the entry's data.
        if (item.uuid == "0") {
            binding.gamekitLoginHistoryItemIcon.visibility = View.GONE
            binding.gamekitLoginHistoryItemName.text = context.getString(R.string.gamekit_switch_other_account)
        } else {
            // The icon is looked up by resource name. The guest device uses the float icon. A
            // platform whose platform string is "x" uses gamekit_common_logo_x.
            val alias = if (RevealedPlatform.DEVICE == item.platform) "gamekit_float_icon" else "gamekit_common_logo_${item.platform.platform}"
            val resId = context.resources.getIdentifier(alias, "drawable", context.packageName)
            // getIdentifier returns 0 when no drawable has that name, and the icon then keeps the
            // layout's own background.
            if (resId != 0) {
                binding.gamekitLoginHistoryItemIcon.background = ContextCompat.getDrawable(context, resId)
            }
            binding.gamekitLoginHistoryItemName.text = when (item.platform) {
                RevealedPlatform.DEVICE -> context.getString(R.string.gamekit_guest)
                RevealedPlatform.PHONE -> PhoneUtil.phoneFormat(item.nickname)
                // A QooApp nickname that is empty, or that reads "null" after trimming, shows the
                // guest label. A nickname of only spaces is not empty and does not trim to "null",
                // so it is shown as it is.
                RevealedPlatform.QOOAPP -> if (item.nickname.isNotEmpty() && "null" != item.nickname.trim()) item.nickname else context.getString(R.string.gamekit_guest)
                else -> item.nickname
            }
        }
        binding.root.setOnClickListener { onItemClickListener?.onItemClick(it, item) }
        return binding.root
    }
}
