package com.welviza.gamekit.android.converjava

import com.welviza.gamekit.utils.KTPlayInterface

/**
 * 专为第三方使用
 */
class KtplayProxy(ktplay: KTPlayInterface) {
    private val ktplay: KTPlayInterface = ktplay

    /**
     * adapter KTPlay show Method
     */
    fun show() {
        ktplay.show()
    }

    /**
     * ktplay show 回调
     *
     * @param callback show回调
     */
    fun onShow(callback: Listener<Void?>) {
        // The show event carries no value, so the listener always receives null. onDismiss works
        // the same way.
        ktplay.onShow { callback.onCallback(null) }
    }

    /**
     * ktplay dismiss 回调
     *
     * @param callback dismiss回调
     */
    fun onDismiss(callback: Listener<Void?>) {
        ktplay.onDismiss { callback.onCallback(null) }
    }

    /**
     * ktplay status 回调
     *
     * @param callback status Listener
     */
    fun onStatusChanged(callback: Listener<Boolean>) {
        // The Boolean status is forwarded unchanged.
        ktplay.onStatusChanged  { callback.onCallback(it)}
    }
}
