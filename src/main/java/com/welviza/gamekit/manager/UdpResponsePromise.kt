package com.welviza.gamekit.manager

import com.welviza.gamekit.http.RestfulHttpResponse
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.udp.UdpApiError
import com.welviza.gamekit.udp.badResponseError
import com.welviza.gamekit.udp.networkError
import com.welviza.gamekit.udp.noResponseError
import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.Waitable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

open class UdpResponsePromise(waitFor: Waitable? = null) : Promise<JsonElement>(waitFor) {

    // Only UdpApiError is accepted; it is unwrapped to its proper reason before rejecting.
    override fun reject(reason: Throwable) {
        if (reason is UdpApiError) {
            super.reject(reason.getProperReason())
        } else {
            // Any other Throwable makes reject itself throw instead of settling the promise.
            throw Throwable("UdpApiPromise only accept UdpApiError to reject")
        }
    }

    /**
     * A 200 with a JSON body resolves. A 200 with an unparsable body, or a non-200 with a body,
     * rejects as a bad response. A non-200 with an empty body rejects as no response.
     */
    fun handleResponse(response: RestfulHttpResponse) = when {
        response.statusCode == 200 -> {
            try {
                resolve(Json.parseToJsonElement( response.body))
            } catch (e: Throwable) {
                merror("error=${e.message}")
                reject(badResponseError)
            }
        }
        response.body.isEmpty() -> {
            reject(noResponseError)
        }
        else -> {
            merror("error=${response.body}")
            reject(badResponseError)
        }
    }

    fun handleError(reason: Throwable) = when {
        // A failure without message text counts as a network error. Any message is logged and
        // treated as a bad response.
        reason.message.isNullOrBlank() -> {
            reject(networkError)
        }
        else -> {
            merror("error=${reason.message}")
            reject(badResponseError)
        }
    }
}
