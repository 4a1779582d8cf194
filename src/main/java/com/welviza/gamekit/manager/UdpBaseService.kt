/*
 * Sends an API request to the configured host and prefix, logging the request at once and the
 * response or failure when it arrives. It then hands the outcome to a UdpResponsePromise, which is
 * what callers receive. Failures are also reported as a tracking event unless the app is in the
 * background.
 */
package com.welviza.gamekit.manager

import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.http.HttpMethod
import com.welviza.gamekit.mp.urlEncode
import com.welviza.gamekit.tracking.TrackingKit
import com.welviza.gamekit.utils.PromiseInterface
import kotlinx.serialization.json.JsonElement

open class UdpBaseService(engine: GameKitEngineInterface) : BaseService(engine) {

    fun requestApi(
        path: String,
        params: Map<String, String?> = mapOf("" to ""),
        method: HttpMethod = HttpMethod.POST,
        timeoutMillis: Long = 10000,
        host: String = Globals.environmentVariables.udpHost,
        prefix: String = Globals.environmentVariables.udpApiRootPath
    ): PromiseInterface<JsonElement> {
        val request = sendAsync(path, params, emptyMap(), method, timeoutMillis, host, prefix)
        printRequestInfo(httpRequest.uri, httpRequest.method, httpRequest.headers, httpRequest.data, true, false)
        val promise = UdpResponsePromise()
        // The response is logged under the request as sent, not the latest one in httpRequest.
        val sentRequest = httpRequest
        request.then { response ->
            printResponseInfo(sentRequest.uri, response, null, false)
            // handleResponse decides between resolve and reject from the body's code field and the
            // status code.
            promise.handleResponse(response)
        }.otherwise { reason ->
            // Errors while the app is in the background are not tracked
            if (!engine.isEnterBack) {
                Globals.trackingKit.logEvent("sdk_http_response_error", mapOf(
                    "error_reason" to urlEncode(reason.message ?: "User equipment network exception"),
                    "path" to path, "host" to host
                ), TrackingKit.TrackingConsumer.MDATA)
            }
            printResponseInfo(sentRequest.uri, null, reason, false)
            // A blank message becomes networkError and anything else becomes badResponseError;
            // either is then posted to ReasonListener by reject.
            promise.handleError(reason)
        }
        return promise
    }

}
