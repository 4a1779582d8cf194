package com.welviza.gamekit.utils

/**
 * The Plug community window and its floating widget.
 */
interface PlugInterface {
    fun show(isShowWidgetWhenUnloadSdk: Boolean)

    fun dismiss()

    fun showWidget()

    fun dismissWidget()

    fun onShow(callback: () -> Unit)

    fun onDismiss(callback: () -> Unit)

    fun setWidgetStartPosition(isLeft: Boolean, heightPercentage: Int)
}
