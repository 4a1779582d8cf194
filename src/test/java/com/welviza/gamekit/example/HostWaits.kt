package com.welviza.gamekit.example

import com.welviza.gamekit.utils.PromiseInterface
import org.junit.Assert.assertTrue
import standin.host.AndroidHost

// Test support (no test): GameKit job tests run the example until something holds, then read a promise's outcome.

/** Runs the app until the condition holds; fails after timeoutMs. */
fun AndroidHost.waitFor(timeoutMs: Long, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        assertTrue("timed out", System.currentTimeMillis() < end)
        step()
        Thread.sleep(20)
    }
}

/** The value the promise resolves with; fails when it rejects. */
fun <T> AndroidHost.value(promise: PromiseInterface<T>, timeoutMs: Long): T {
    waitFor(timeoutMs) { promise.state != PromiseInterface.PromiseState.PENDING }
    var v: T? = null
    var error: Throwable? = null
    promise.then { x: T -> v = x }
    promise.otherwise { e: Throwable -> error = e }
    error?.let { throw AssertionError("rejected: ${it.message}", it) }
    @Suppress("UNCHECKED_CAST")
    return v as T
}

/** The message the promise rejects with, "(resolved)" when it resolves. */
fun AndroidHost.rejection(promise: PromiseInterface<*>, timeoutMs: Long): String? {
    waitFor(timeoutMs) { promise.state != PromiseInterface.PromiseState.PENDING }
    var message: String? = "(resolved)"
    promise.otherwise { e: Throwable -> message = e.message }
    return message
}
