/*
 * Sends requests with a binary content type to the default host and path, and turns the raw HTTP
 * promise into a promise of parsed JSON, logging the request and response once the call completes.
 */
package com.welviza.gamekit.manager

import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.globals.MdataURLUtil
import com.welviza.gamekit.http.HttpMethod
import com.welviza.gamekit.utils.PromiseInterface

import kotlinx.serialization.json.JsonElement

open class MdataBaseService(engine: GameKitEngineInterface): BaseService(engine) {

    /**
     * The default timeout of 10000 milliseconds is ten seconds; rootPath is passed empty, so path
     * is used unchanged.
     */
    fun requestApi(
        postData: Map<String, ByteArray>,
        host: String = MdataURLUtil.host,
        path: String = MdataURLUtil.path,
        reqMethod: HttpMethod = HttpMethod.POST,
        timeoutMillis: Long = 10000,
    ): PromiseInterface<JsonElement> {
        val promise = sendAsync(
            path,
            postData,
            mapOf("Content-Type" to "application/binary"),
            reqMethod,
            timeoutMillis,
            host,
            ""
        )
        val responsePromise = MdataResponsePromise()
        // The request is logged only after completion, as sent: the httpRequest field then holds
        // the latest request.
        val sentRequest = httpRequest
        // On completion, handleResponse resolves or rejects based on the status code and body.
        promise.then {
            printRequestInfo(sentRequest.uri, sentRequest.method, sentRequest.headers, sentRequest.data, false, false)
            printResponseInfo(sentRequest.uri, it, null, false)
            responsePromise.handleResponse(it)
        }.otherwise {
            // handleError maps transport failures to network or bad-response errors.
            printRequestInfo(sentRequest.uri, sentRequest.method, sentRequest.headers, sentRequest.data, false, false)
            printResponseInfo(sentRequest.uri, null, it, false)
            responsePromise.handleError(it)
        }

        return responsePromise
    }
}
