/*
 * Turns HTTP outcomes into a JSON result or one of the UDP API errors. Only a UdpApiError may
 * reach reject, which forwards its getProperReason(); any other reason throws instead.
 */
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

open class MdataResponsePromise(waitFor: Waitable? = null): Promise<JsonElement>(waitFor) {
    override fun reject(reason: Throwable) {
        if (reason is UdpApiError) {
            super<Promise>.reject(reason.getProperReason())
        } else {
            throw Throwable("UdpApiPromise only accept UdpApiError to reject")
        }
    }

    fun handleResponse(response: RestfulHttpResponse) {
        // Status 200 with an unparsable body rejects with badResponseError; a non-200 status with
        // an empty body rejects with noResponseError, and any other non-200 status rejects with
        // badResponseError.
        if (response.statusCode == 200) {
            try {
                resolve(Json.parseToJsonElement(response.body))
            } catch (e: Throwable) {
                merror("parse error=${e.message} code = ${response.statusCode}")
                reject(badResponseError)
            }
        } else {
            if (response.body.isEmpty()) {
                reject(noResponseError)
            } else {
                merror("response error=${response.body} code = ${response.statusCode}")
                reject(badResponseError)
            }
        }
    }

    fun handleError(reason: Throwable) {
        // True for a null or blank message: null gives null != false, which is true, so the
        // failure maps to networkError.
        if (reason.message?.isBlank() != false) {
            reject(networkError)
        } else {
            merror("error=${reason.message}")
            reject(badResponseError)
        }
    }
}
