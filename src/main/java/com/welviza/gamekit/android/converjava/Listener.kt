/*
 * Single-method callback that hands one value of type T back to the caller.
 */
package com.welviza.gamekit.android.converjava

/**
 * 数据返回使用
 */
interface Listener<T> {
    fun onCallback(data: T)
}
