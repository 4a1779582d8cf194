package com.welviza.gamekit.android.utils

import android.content.Intent

/**
 * Activity results of requests that GameKit's parts start from its screens (e.g. a store's
 * purchase screen started from the payment screen): a part registers its request code, the
 * screen forwards each result here.
 */
object CallbackManager {

    private val callbacks = mutableMapOf<Int, (resultCode: Int, data: Intent?) -> Unit>()

    fun registerCallback(requestCode: Int, callback: (resultCode: Int, data: Intent?) -> Unit) {
        callbacks[requestCode] = callback
    }

    fun unregisterCallback(requestCode: Int) {
        callbacks.remove(requestCode)
    }

    /** True when a registered callback took the result. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = callbacks[requestCode] ?: return false
        callback(resultCode, data)
        return true
    }
}
