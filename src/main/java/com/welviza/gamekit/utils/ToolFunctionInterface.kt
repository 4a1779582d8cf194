package com.welviza.gamekit.utils

/**
 * Platform tools the core can't do itself.
 */
interface ToolFunctionInterface {
    /** Decodes base64 text (e.g. the domain_config package setting); null when it isn't base64. */
    fun decodeBase64(s: String): String?

    /** Pings [target] [count] times; [resolve] gets the output lines. */
    fun netPing(count: Int, target: String, resolve: (List<String>) -> Unit): Waitable

    /** Traces the route to [target] (port may be empty) up to [maxHop] hops; [resolve] gets the output lines. */
    fun netTraceroute(target: String, port: String, maxHop: Int, resolve: (List<String>) -> Unit): Waitable
}
