package com.welviza.gamekit.android.adapter

import android.view.View

/** A tap on a list row: the row's view and the item it shows. */
interface OnItemClickListener<T> {
    fun onItemClick(v: View?, t: T)
}
