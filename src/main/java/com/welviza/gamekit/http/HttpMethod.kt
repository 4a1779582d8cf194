/*
 * HTTP verbs for requests, and URL schemes with their prefix text.
 */
package com.welviza.gamekit.http

enum class HttpMethod {
    GET,
    POST,
    PUT,
    PATCH,
    DELETE,
}

enum class HttpScheme(val value: String) {
    HTTP("http"),
    HTTPS("https"),
}
