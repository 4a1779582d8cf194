/*
 * Server reply: status code, body text, headers (empty by default).
 */
package com.welviza.gamekit.http

class RestfulHttpResponse(
    val statusCode: Int,
    val body: String,
    val headers: Map<String, String> = emptyMap(),
)
