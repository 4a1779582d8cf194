package com.welviza.gamekit.http

import com.welviza.gamekit.utils.Promise

/**
 * Resolves with the server's response, whatever its status code; rejects when no response came
 * (a Throwable with a blank message for an unreachable network).
 */
class RestfulHttpPromise : Promise<RestfulHttpResponse>()
