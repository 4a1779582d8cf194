/*
 * Turns a throwable's stack frames into TraceElement records and gives the current thread's id and
 * name as strings.
 */
package com.welviza.gamekit.logging

fun Throwable.getStackTraceElements(): Array<TraceElement> {
    return this@getStackTraceElements.stackTrace.map {
        TraceElement().apply {
            caller = it.className + "#" + it.methodName
            // Frames without a source file get an empty name instead of null.
            fileName = it.fileName ?: ""
            lineNumber = it.lineNumber.toString()
        }
    }.toTypedArray()
}

fun getCurrentThreadId(): String {
    return "" + Thread.currentThread().id
}

fun getCurrentThreadName(): String {
    return "" + Thread.currentThread().name
}

fun Throwable.getCallerPrefix() = ""
fun Throwable.getExtraStackDepth() = 0
