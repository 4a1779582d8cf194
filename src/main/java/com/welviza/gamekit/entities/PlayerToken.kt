/*
 * Holds a player token and its expiry time, and decides whether the token is still usable. An
 * empty token, or one within 120 time units of exp, counts as expired.
 */
package com.welviza.gamekit.entities

import com.welviza.gamekit.globals.Globals
import com.welviza.gamekit.logging.merror
import com.welviza.gamekit.mp.getTimestamp
import kotlinx.serialization.Serializable

@Serializable
class PlayerToken(
    var token: String = "",
    var exp: Int = 0,
) {
    fun isExpired():Boolean{
        if (token.isEmpty()){
            merror("current player token is null")
            return true
        }
        val currentTime = getTimestamp()
        // 剩余有效期不足 120 秒即视为过期
        val minInterval = if (Globals.isSandBox) 120 else 120
        // Assumes exp and getTimestamp share a time scale. For example, exp 1000 and now 880 leave
        // 120, which counts as expired.
        return (exp - currentTime <= minInterval)
    }
    override fun toString(): String {
        return JSON.stableJSON.encodeToString(Companion.serializer(), this)
    }
    companion object
}
