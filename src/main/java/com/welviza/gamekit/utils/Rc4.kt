/*
 * RC4: the key schedule permutes a 256-entry state, then each input byte is XORed with the next
 * keystream byte, so the output is as long as the data's UTF-8 bytes.
 */
package com.welviza.gamekit.utils

/**
 * RC4 of [data] (UTF-8) under [key] (UTF-8), as the event collector expects its payload.
 */
fun rc4Encrypt(key: String, data: String): ByteArray {
    val k = key.toByteArray(Charsets.UTF_8)
    val input = data.toByteArray(Charsets.UTF_8)
    val s = IntArray(256) { it }
    // An empty key skips the schedule, so the identity permutation is used.
    if (k.isNotEmpty()) {
        var j = 0
        for (i in 0 until 256) {
            j = (j + s[i] + (k[i % k.size].toInt() and 0xff)) and 0xff
            val t = s[i]; s[i] = s[j]; s[j] = t
        }
    }
    val out = ByteArray(input.size)
    var i = 0
    var j = 0
    for (n in input.indices) {
        i = (i + 1) and 0xff
        j = (j + s[i]) and 0xff
        val t = s[i]; s[i] = s[j]; s[j] = t
        out[n] = (input[n].toInt() xor s[(s[i] + s[j]) and 0xff]).toByte()
    }
    return out
}
