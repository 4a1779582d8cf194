/*
 * Draws the country list through the shared bindPhoneAreaItem and reports the tapped entry to one
 * listener, so its rows match those of the RecyclerView version.
 */
package com.welviza.gamekit.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.welviza.gamekit.databinding.GamekitPhoneAreaItemBinding
import com.welviza.gamekit.entities.PhoneAreaItem

/** The country list of the phone number's drop-down (a ListPopupWindow takes a ListAdapter). */
class PhoneAreaCodeListAdapter(private val context: Context, private val data: MutableList<PhoneAreaItem>) : BaseAdapter() {

    private var onItemClickListener: OnItemClickListener<PhoneAreaItem>? = null

    fun setOnItemClickListener(listener: OnItemClickListener<PhoneAreaItem>) {
        onItemClickListener = listener
    }

    override fun getCount(): Int = data.size

    override fun getItem(position: Int): PhoneAreaItem = data[position]

    /**
     * The position doubles as the id, so ids do not follow an entry when the list changes.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A new row is inflated on every call and convertView is never reused.
        val binding = GamekitPhoneAreaItemBinding.inflate(LayoutInflater.from(context), parent, false)
        val item = data[position]
        bindPhoneAreaItem(context, binding, item)
        binding.root.setOnClickListener { onItemClickListener?.onItemClick(it, item) }
        return binding.root
    }
}
