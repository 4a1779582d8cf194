/*
 * Tells repeating timer tasks apart from single-run ones, and pairs each with a lowercase string
 * value.
 */
package com.welviza.gamekit.tasking

enum class TimerTaskType(val value: String) {
    CYCLE("cycle"),
    ONCE("once")
}
