package com.welviza.gamekit.logging

import com.welviza.gamekit.globals.Globals

class ConsoleLogger : LoggerInterface {
    /**
     * Prints every record it receives; the minLevel check happens in LoggerInterface.log, before
     * write.
     */
    override fun write(traceInfo: LogTraceInfo) {
        println("[GameKit][${traceInfo.level}] ${traceInfo.message}")
    }

    // The level follows the debug flag; assigned values are ignored.
    override var minLevel: LogLevel
        get() = if (Globals.isDebug) LogLevel.DEBUG else LogLevel.INFO
        set(value) {}
}
