/*
 * Sends API requests like UdpBaseService but logs the request and its response together once the
 * call finishes, on success or failure. The result is routed through a UdpResponsePromise. Callers
 * get that promise back, which resolves with parsed JSON or rejects with a reason that is also
 * posted to ReasonListener.
 */
package com.welviza.gamekit.manager

import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.http.HttpMethod
import com.welviza.gamekit.utils.PromiseInterface
import kotlinx.serialization.json.JsonElement

open class SandboxBaseService(engine: GameKitEngineInterface) : BaseService(engine) {

    fun requestApi(
        path: String,
        params: Map<String, String?> = mapOf("" to ""),
        method: HttpMethod = HttpMethod.POST,
        timeoutMillis: Long = 10000,
        host: String = Globals.environmentVariables.udpHost,
        prefix: String = Globals.environmentVariables.udpApiRootPath
        ): PromiseInterface<JsonElement> {
        val request = sendAsync(path, params, emptyMap(), method, timeoutMillis, host, prefix)
        // Wraps the raw request so that status codes and error bodies become reject reasons
        // instead of plain responses.
        val promise = UdpResponsePromise()
        // Logged on completion, so the request as sent, not the latest one in httpRequest.
        val sentRequest = httpRequest
        request.then { response ->
            printRequestInfo(sentRequest.uri, sentRequest.method, sentRequest.headers, sentRequest.data, false, true)
            printResponseInfo(sentRequest.uri, response, null, true)
            promise.handleResponse(response)
        }.otherwise { reason ->
            printRequestInfo(sentRequest.uri, sentRequest.method, sentRequest.headers, sentRequest.data, false, false)
            printResponseInfo(sentRequest.uri, null, reason, false)
            // handleError rejects with networkError when the failure has no message and with
            // badResponseError otherwise.
            promise.handleError(reason)
        }
        return promise
    }
}
