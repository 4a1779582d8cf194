/*
 * Holds one log record: a level, a message and a creation timestamp, written out as JSON by
 * toString. Equality and hashing use only the level and the message.
 */
package com.welviza.gamekit.logging

import com.welviza.gamekit.entities.JSON
import com.welviza.gamekit.mp.getTimestamp
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LogTraceInfo(
    val level: LogLevel,
    val message: String,
) {
    // Kept out of the constructor, so copy and equality ignore it.
    @SerialName("time_shift")
    var createTime: Int = getTimestamp()

    override fun toString(): String {
        return JSON.stableJSON.encodeToString(serializer(), this)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LogTraceInfo) return false

        if (level != other.level) return false
        if (message != other.message) return false

        return true
    }

    override fun hashCode(): Int {
        var result = level.hashCode()
        // Combines the two fields with the usual 31 multiplier, matching equals so that equal
        // records hash alike.
        result = 31 * result + message.hashCode()
        return result
    }
}
