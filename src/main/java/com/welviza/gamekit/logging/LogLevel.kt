/*
 * Ranks log severities, with DEBUG lowest; enum comparisons such as level >= minLevel follow this
 * declaration order.
 */
package com.welviza.gamekit.logging

enum class LogLevel(level: String) {
    DEBUG("DEBUG"),
    NOTICE("NOTICE"),
    INFO("INFO"),
    WARNING("WARNING"),
    ERROR("ERROR"),
    FATAL("FATAL");

    companion object {
        /**
         * Maps each level to a number in steps of 100, so WARNING gives 400.
         */
        fun mapSeverity(logLevel: LogLevel): Int {
            return when (logLevel) {
                DEBUG -> 100
                NOTICE -> 200
                INFO -> 300
                WARNING -> 400
                ERROR -> 500
                FATAL -> 600
            }
        }
    }
}
