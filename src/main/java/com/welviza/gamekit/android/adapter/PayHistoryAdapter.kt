/*
 * Binds purchase orders into an expandable RecyclerView list in which at most one row shows its
 * details. openPosition holds the index of the open row, with -1 meaning none. A tap or a call to
 * setOpenPosition changes it and redraws every row. onBindViewHolder shows the detail block only
 * on that index.
 */
package com.welviza.gamekit.android.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.welviza.gamekit.R
import com.welviza.gamekit.databinding.GamekitPayHistoryItemBinding
import com.welviza.gamekit.payment.entities.PayOrder

/**
 * The purchase history rows: product, time and status; a tap opens the row's details (order id,
 * amount, channel) and closes the one open before.
 */
class PayHistoryAdapter(private val context: Context, private var data: List<PayOrder>) :
    RecyclerView.Adapter<PayHistoryAdapter.ViewHolder>() {

    private var onItemClickListener: OnItemClickListener<PayOrder>? = null
    private var openPosition = -1

    class ViewHolder(val binding: GamekitPayHistoryItemBinding) : RecyclerView.ViewHolder(binding.root)

    /**
     * Does not refresh the list by itself; a later notifyDataSetChanged, such as the one in
     * setOpenPosition, makes the new data show.
     */
    fun setData(data: List<PayOrder>) {
        this.data = data
    }

    fun setOnItemClickListener(listener: OnItemClickListener<PayOrder>) {
        onItemClickListener = listener
    }

    fun setOpenPosition(position: Int) {
        openPosition = position
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(GamekitPayHistoryItemBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount(): Int = data.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = data[position]
        holder.binding.apply {
            gamekitPayHistoryProduct.text = order.productId
            gamekitPayHistoryTime.text = order.createTime
            gamekitPayHistoryStatus.text = order.status
            gamekitPayHistoryOrderId.text = context.getString(R.string.gamekit_pay_history_order_id, order.orderId)
            gamekitPayHistoryAmount.text = context.getString(
                R.string.gamekit_pay_history_amount,
                order.paymentPackage.payPrice.toString(),
                order.paymentPackage.payCurrency
            )
            gamekitPayHistoryChannel.text = order.paymentPackage.channel.code
            gamekitPayHistoryDetail.visibility = if (position == openPosition) View.VISIBLE else View.GONE
            root.setOnClickListener {
                // The position is read at tap time rather than captured at bind time, so it stays
                // correct if rows have moved since binding.
                val current = holder.bindingAdapterPosition
                // Tapping the open row closes it, and tapping another row opens that one and
                // closes the old one: with row 2 open, a tap on row 2 gives -1, and a tap on row 5
                // gives 5.
                openPosition = if (openPosition == current) -1 else current
                notifyDataSetChanged()
                // The listener receives the order bound to this holder, after the open state has
                // already changed.
                onItemClickListener?.onItemClick(it, order)
            }
        }
    }
}
