/*
 * Loggers filter messages by a minimum level and hand formatted records to write, while the
 * companion keeps a registry of named loggers. Each level method calls log, which builds a
 * LogTraceInfo only for levels at or above minLevel. foreach visits the built-in console logger
 * first, then the installed loggers.
 */
package com.welviza.gamekit.logging

interface LoggerInterface {
    var minLevel: LogLevel

    fun write(traceInfo: LogTraceInfo)

    fun debug(message: String, vararg args: Any?) {
        log(LogLevel.DEBUG, message, *args)
    }

    fun notice(message: String, vararg args: Any?) {
        log(LogLevel.NOTICE, message, *args)
    }

    fun info(message: String, vararg args: Any?) {
        log(LogLevel.INFO, message, *args)
    }

    fun warning(message: String, vararg args: Any?) {
        log(LogLevel.WARNING, message, *args)
    }

    fun error(message: String, vararg args: Any?) {
        log(LogLevel.ERROR, message, *args)
    }

    fun fatal(message: String, vararg args: Any?) {
        log(LogLevel.FATAL, message, *args)
    }

    private fun log(level: LogLevel, format: String, vararg args: Any?) {
        // The comparison uses enum order, so with minLevel INFO a DEBUG or NOTICE call writes
        // nothing.
        if (level >= minLevel) {
            // Without arguments the text passes through unformatted, so a message like "100%" is
            // not read as a format string.
            write(
                LogTraceInfo(
                    level,
                    if (args.isEmpty()) format else format.format(*args)
                )
            )
        }
    }

    companion object {
        private val loggers = mutableMapOf<String, LoggerInterface>()
        private val defaultLogger: LoggerInterface = ConsoleLogger()

        fun install(name: String, logger: LoggerInterface) {
            // A name that is already installed keeps its first logger, and later installs under
            // that name are ignored.
            if (loggers.containsKey(name)) {
                return
            }
            try {
                loggers[name] = logger
            } catch (e: Throwable) {
                defaultLogger.write(LogTraceInfo(LogLevel.WARNING, "exception setting logger $name, e = $e"))
            }
        }

        fun get(name: String): LoggerInterface? {
            return if (loggers.containsKey(name)) loggers[name] else null
        }

        fun foreach(block: (LoggerInterface) -> Unit) {
            block(defaultLogger)
            for (entry in loggers.entries) {
                block(entry.value)
            }
        }
    }
}
