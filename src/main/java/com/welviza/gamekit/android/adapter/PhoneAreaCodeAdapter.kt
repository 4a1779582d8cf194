/*
 * Shows the phone country codes in a RecyclerView and reports the tapped entry to one listener.
 * Filling a row is left to bindPhoneAreaItem, so the drop-down adapter draws identical rows.
 */
package com.welviza.gamekit.android.adapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welviza.gamekit.databinding.GamekitPhoneAreaItemBinding
import com.welviza.gamekit.entities.PhoneAreaItem
import java.util.Locale

/** The country list of the phone area dialog: flag, country name and dialing code. */
class PhoneAreaCodeAdapter(private val context: Context, private val data: MutableList<PhoneAreaItem>) :
    RecyclerView.Adapter<PhoneAreaCodeAdapter.ViewHolder>() {

    private var onItemClickListener: OnItemClickListener<PhoneAreaItem>? = null

    class ViewHolder(val binding: GamekitPhoneAreaItemBinding) : RecyclerView.ViewHolder(binding.root)

    fun setOnItemClickListener(listener: OnItemClickListener<PhoneAreaItem>) {
        onItemClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(GamekitPhoneAreaItemBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        bindPhoneAreaItem(context, holder.binding, item)
        holder.binding.root.setOnClickListener { onItemClickListener?.onItemClick(it, item) }
    }
}

/** Shared by both phone area adapters: the flag is the asset "<country code in lowercase>.png". */
internal fun bindPhoneAreaItem(context: Context, binding: GamekitPhoneAreaItemBinding, item: PhoneAreaItem) {
    binding.gamekitPhoneAreaName.text = item.countryName
    // The code is stored without the plus, so a code of 81 is shown as "+81".
    binding.gamekitPhoneAreaCode.text = "+${item.code}"
    try {
        // Locale.ROOT keeps the file name the same under locales with special case rules such as
        // Turkish, so "TR" always becomes "tr.png"; use closes the asset stream.
        context.assets.open("${item.countryCode.lowercase(Locale.ROOT)}.png").use {
            binding.gamekitPhoneAreaFlag.setImageBitmap(BitmapFactory.decodeStream(it))
        }
    } catch (e: Exception) {
        // A missing asset throws and lands here. Clearing the image keeps a recycled row from
        // showing the flag of the country it held before.
        binding.gamekitPhoneAreaFlag.setImageBitmap(null)
    }
}
