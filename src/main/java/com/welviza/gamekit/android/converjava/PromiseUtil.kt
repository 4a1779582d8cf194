package com.welviza.gamekit.android.converjava

import com.welviza.gamekit.utils.PromiseInterface

/**
 * transform PromiseInterface to the FutureFusionGameKitCallback
 */
object PromiseUtil {

    /**
     * transform PromiseInterface to the FutureFusionGameKitCallback
     *
     * @param p        PromiseInterface
     * @param callback FutureFusionGameKitCallback
     * @param T        return type
     */
    fun <T> convertCallback(p: PromiseInterface<T>, callback: FutureFusionGameKitCallback<T>) {
        // All three handlers are registered on the same promise, and p decides when each one runs.
        // Calling this twice for one promise registers every handler twice.
        p.then { callback.onSuccess(it) }
        p.otherwise { callback.onFailure(it) }
        p.eventually { callback.eventually() }
    }
}
