package com.welviza.gamekit.http

/**
 * The platform's HTTP stack.
 */
interface RestfulHttpEngine {
    /**
     * Sends [request] ([RestfulHttpRequest.method] to [RestfulHttpRequest.uri] with its headers,
     * [RestfulHttpRequest.contentType] and [RestfulHttpRequest.body], giving up after
     * [RestfulHttpRequest.timeoutInMillisecond]) and settles [promise] once, on the SDK thread.
     */
    fun send(request: RestfulHttpRequest, promise: RestfulHttpPromise)
}
