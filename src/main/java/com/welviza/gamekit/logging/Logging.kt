/*
 * Top-level helpers send one message to every logger reached by LoggerInterface.foreach, the
 * console logger and each installed one, and each logger applies its own minLevel.
 */
package com.welviza.gamekit.logging

import com.welviza.gamekit.utils.MPBInternalAPI

fun mdebug(message: String, vararg args: Any?) {
    LoggerInterface.foreach {
        it.debug(message, *args)
    }
}

fun mnotice(message: String, vararg args: Any?) {
    LoggerInterface.foreach {
        it.notice(message, *args)
    }
}

fun minfo(message: String, vararg args: Any?) {
    LoggerInterface.foreach {
        it.info(message, *args)
    }
}

fun mwarning(message: String, vararg args: Any?) {
    LoggerInterface.foreach {
        it.warning(message, *args)
    }
}

fun merror(message: String, vararg args: Any?) {
    LoggerInterface.foreach {
        it.error(message, *args)
    }
}

fun mfatal(message: String, vararg args: Any?) {
    LoggerInterface.foreach {
        it.fatal(message, *args)
    }
}

/**
 * Returns the same bracketed prefix form that the console logger prints, without writing anything.
 */
@MPBInternalAPI
fun mtrace(level: LogLevel, message: String, vararg args: Any?): String {
    return "[GameKit][$level] $message"
}
