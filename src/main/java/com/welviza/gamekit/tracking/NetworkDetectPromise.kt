/*
 * Turns a callback-style detection action into a Promise: the action starts in the constructor,
 * and its result list resolves the promise or rejects it when empty.
 */
package com.welviza.gamekit.tracking

import com.welviza.gamekit.logging.mdebug
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.Waitable

class NetworkDetectPromise(detectTarget: String, runDetectAction: (String, (List<String>) -> Unit) -> Waitable) : Promise<List<String>>() {
    private var asyncReq: Waitable

    init {
        asyncReq = runDetectAction(detectTarget) {
            mdebug("[runDetectAction] $it")
            if (it.isEmpty())
                reject(Throwable("list is empty"))
            else
                resolve(it)
        }
    }

    /**
     * Waits for the promise, then for the action's own Waitable.
     */
    override fun await() {
        super.await()
        asyncReq.await()
    }
}
