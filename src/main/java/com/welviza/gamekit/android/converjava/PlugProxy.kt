package com.welviza.gamekit.android.converjava

import com.welviza.gamekit.utils.PlugInterface

/**
 * Every call is forwarded to the given PlugInterface unchanged, and no argument is checked here.
 */
class PlugProxy(plug: PlugInterface) {
    private val plug: PlugInterface = plug

    /**
     * Show the panel after you've set up it
     */
    fun show(isShowWidgetWhenUnloadSdk: Boolean) {
        plug.show(isShowWidgetWhenUnloadSdk)
    }

    /**
     * Show the floating widget
     */
    fun showWidget() {
        plug.showWidget()
    }

    /**
     * If you want to dismiss current panel in your way, just call dismiss()
     */
    fun dismiss() {
        plug.dismiss()
    }

    fun dismissWidget() {
        plug.dismissWidget()
    }

    /**
     * plug show 回调
     *
     * @param callback show回调
     */
    fun onShow(callback: Listener<Void?>) {
        // Show and dismiss events carry no value, so the listener always receives null.
        plug.onShow { callback.onCallback(null) }
    }

    /**
     * plug dismiss 回调
     *
     * @param callback dismiss回调
     */
    fun onDismiss(callback: Listener<Void?>) {
        plug.onDismiss { callback.onCallback(null) }
    }

    /**
     * Set the position of floating window.
     *
     * @param isLeft           the window align which side.
     * @param heightPercentage the percent of screen maximum height pixel.
     */
    fun setWidgetStartPosition(isLeft: Boolean, heightPercentage: Int) {
        // heightPercentage is passed through as given. This class does not clamp it to any range.
        plug.setWidgetStartPosition(isLeft, heightPercentage)
    }
}
