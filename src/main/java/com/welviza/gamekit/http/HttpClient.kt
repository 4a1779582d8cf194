package com.welviza.gamekit.http

/**
 * Hands requests to the engine; an engine that throws rejects the request's promise.
 */
class HttpClient(private val engine: RestfulHttpEngine) {
    fun sendAsync(request: RestfulHttpRequest): RestfulHttpPromise {
        val promise = RestfulHttpPromise()
        try {
            engine.send(request, promise)
        } catch (e: Throwable) {
            promise.reject(e)
        }
        return promise
    }
}
