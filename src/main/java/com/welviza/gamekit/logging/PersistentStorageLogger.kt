/*
 * Stores each record as text in persistent storage under a rotating numbered key. The last slot is
 * kept in a stored index, so numbering resumes across restarts, and by default only ERROR and
 * FATAL records pass.
 */
package com.welviza.gamekit.logging

import com.welviza.gamekit.globals.Globals

class PersistentStorageLogger : LoggerInterface {
    companion object {
        const val KEY_PREFIX = "sdk_log_item_"
        const val LOG_INDEX_KEY = KEY_PREFIX+"index_value"
        const val LOG_ROTATE_MAX_ITEM_SIZE = 100
    }

    private var logIndex : Int = 0
    private val logIndexValue : Int
        get() {
            if (logIndex > 0) {
                return logIndex
            }

            val stored = Globals.persistent.get(LOG_INDEX_KEY)
            if (stored.isNotEmpty()) {
                logIndex = stored.toInt()
            }
            return logIndex
        }

    private fun setLogIndex(value: Int) {
        // Wraps past the cap, so after slot 100 the next write goes to slot 1 and reuses it.
        logIndex = if (value > LOG_ROTATE_MAX_ITEM_SIZE) { 1 } else { value }
        Globals.persistent.set(LOG_INDEX_KEY, "$logIndex")
    }

    override var minLevel: LogLevel = LogLevel.ERROR

    override fun write(traceInfo: LogTraceInfo) {
        setLogIndex(logIndexValue+1)
        val key = KEY_PREFIX + logIndexValue
        Globals.persistent.set(key, "$traceInfo")
    }
}
