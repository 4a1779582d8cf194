/*
 * Builds and sends HTTPS requests with shared client headers, and formats request and response
 * details for logging. sendAsync joins rootPath and path, adds the caller's headers and then the
 * session, client and player headers. It stores the request in httpRequest and returns the
 * client's promise; subclasses read httpRequest right after the call.
 */
package com.welviza.gamekit.manager

import com.welviza.gamekit.EngineService
import com.welviza.gamekit.GameKitEngineInterface
import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.http.HttpMethod
import com.welviza.gamekit.http.HttpScheme
import com.welviza.gamekit.http.RestfulHttpPromise
import com.welviza.gamekit.http.RestfulHttpRequest
import com.welviza.gamekit.http.RestfulHttpResponse
import com.welviza.gamekit.logging.LogLevel
import com.welviza.gamekit.logging.mdebug
import kotlin.random.Random

open class BaseService(engine: GameKitEngineInterface): EngineService(engine) {
    lateinit var httpRequest: RestfulHttpRequest;
    fun sendAsync(
        path: String,
        postData: Map<String, Any?>,
        headers: Map<String, String> = emptyMap(),
        reqMethod: HttpMethod,
        timeoutMillis: Long,
        host: String,
        rootPath: String
    ): RestfulHttpPromise {
        val clientInfoJson = Globals.clientInfo.toString()
        // With no current player, the player-token header is sent as an empty string.
        val accountToken = Globals.currentPlayer?.playerToken ?: ""
        val priorityAcceptPolicy = Globals.persistent.get("priority-accept-policy")
        val request: RestfulHttpRequest = RestfulHttpRequest {
            scheme = HttpScheme.HTTPS
            this.host = host
            this.path = rootPath + path
            this.method = reqMethod
            this.data = postData
            this.timeoutInMillisecond = timeoutMillis
            headerBuilder {
                headers.forEach { name, value ->
                    this.add(name, value)
                }
                this.add("session-name", randomSessionName())
                this.add("client-info", clientInfoJson)
                this.add("player-token", accountToken)
                // The priority-accept-policy header is added only when the stored value is
                // non-empty.
                if (priorityAcceptPolicy.count() > 0) {
                    this.add("priority-accept-policy", priorityAcceptPolicy)
                }
            }
        }
        // Overwritten on every send, so a caller that needs this request must capture it before
        // another sendAsync runs.
        httpRequest = request;
        return httpClient.sendAsync(request)
    }

    // Picks one random character from each entry of the session name list.
    private fun randomSessionName():String{
        val builder = StringBuilder()
        // Each entry must be non-empty, since nextInt needs until to be greater than from; a list
        // of three entries yields a three-character name.
        for (chars in Globals.sessionNameList) {
            builder.append(chars[Random.nextInt(from = 0, until = chars.length)])
        }
        return builder.toString()
    }

    fun printRequestInfo(uri: String, method: HttpMethod, headers: Map<String, String>, data: Map<String, Any?>, isSend: Boolean = false, isDirectPrint: Boolean = false) {
        var logMessage = "[URI]:$uri [Request] ${method.name} | ${if (isSend) "send" else "receive"} | headers=${headers} | postData:"
        for (it in data) {
            val key = it.key
            val value = it.value
            // Entries with an empty key are skipped, and each kept pair ends with a comma,
            // including the last.
            if (key.isNotEmpty()) {
                logMessage += "$key=$value,"
            }
        }
        // Direct printing goes to standard output and only in debug mode; otherwise the message
        // goes through mdebug.
        if (isDirectPrint) {
            if (Globals.isDebug) {
                println("[GameKit-DirectPrint][${LogLevel.DEBUG}] $logMessage")
            }
        } else {
            mdebug(logMessage)
        }
    }

    fun printResponseInfo(uri: String, response: RestfulHttpResponse? = null, error: Throwable? = null, isDirectPrint: Boolean = false) {
        var logMessage = "[URI]:$uri [Response]"

        // Response and error are both appended when both are given; with neither, only the URI
        // marker remains.
        if (response != null) {
            logMessage += " statusCode=${response.statusCode} | body=${response.body}"
        }

        if (error != null) {
            logMessage += " error=${error.message}"
        }

        if (isDirectPrint) {
            if (Globals.isDebug) {
                println("[GameKit-DirectPrint][${LogLevel.DEBUG}] $logMessage")
            }
        } else {
            mdebug(logMessage)
        }
    }
}
