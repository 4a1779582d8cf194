package com.welviza.gamekit.http

import java.net.URLEncoder

/**
 * One request, built with [RestfulHttpRequest] { scheme = …; host = …; path = …; method = …;
 * data = …; timeoutInMillisecond = …; headerBuilder { add(name, value) } }.
 *
 * [data] pairs with an empty key are left out. GET sends them as the query of [uri]. Other methods
 * send [body]: the bytes of a ByteArray value when the Content-Type header is
 * application/binary, otherwise the pairs form-encoded (application/x-www-form-urlencoded).
 */
class RestfulHttpRequest(init: RestfulHttpRequest.() -> Unit) {
    var scheme: HttpScheme = HttpScheme.HTTPS
    var host: String = ""
    var path: String = ""
    var method: HttpMethod = HttpMethod.GET
    var data: Map<String, Any?> = emptyMap()
    var timeoutInMillisecond: Long = 10000

    private val headerMap = LinkedHashMap<String, String>()
    val headers: Map<String, String> get() = headerMap

    class HeaderBuilder(private val target: MutableMap<String, String>) {
        fun add(name: String, value: String) {
            target[name] = value
        }
    }

    fun headerBuilder(build: HeaderBuilder.() -> Unit) {
        HeaderBuilder(headerMap).build()
    }

    init {
        init()
    }

    private val fields: Map<String, Any?> get() = data.filterKeys { it.isNotEmpty() }

    private val formText: String
        get() = fields.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(
                (it.value as? ByteArray)?.toString(Charsets.UTF_8) ?: (it.value?.toString() ?: ""), "UTF-8"
            )
        }

    val uri: String
        get() {
            val base = "${scheme.value}://$host$path"
            if (method != HttpMethod.GET || fields.isEmpty()) return base
            return base + (if (path.contains('?')) "&" else "?") + formText
        }

    val contentType: String
        get() = headerMap.entries.firstOrNull { it.key.equals("Content-Type", true) }?.value
            ?: "application/x-www-form-urlencoded"

    /** Null for GET. */
    val body: ByteArray?
        get() {
            if (method == HttpMethod.GET) return null
            if (contentType == "application/binary") {
                fields.values.firstOrNull { it is ByteArray }?.let { return it as ByteArray }
            }
            return formText.toByteArray(Charsets.UTF_8)
        }
}
