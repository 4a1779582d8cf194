package com.welviza.gamekit.utils

import com.welviza.gamekit.logging.mwarning

/**
 * Something a caller can block on until it has finished.
 */
interface Waitable {
    fun await()
}

/**
 * Handed to the two-argument callbacks, so a callback can reject the promise it feeds.
 */
interface Rejectable {
    fun reject(reason: Throwable)
}

/**
 * A value that arrives later, or a reason why it never will. It settles once; callbacks added
 * after that run at once with the settled value.
 */
interface PromiseInterface<out T> : Waitable {
    enum class PromiseState { PENDING, FULFILLED, REJECTED }

    val state: PromiseState

    /** Maps the value; a throw in [block] rejects the returned promise. */
    fun <R> then(block: (T) -> R): PromiseInterface<R>

    /** As [then], and [block] may also reject the returned promise through its first argument. */
    fun <R> then(block: (Rejectable, T) -> R): PromiseInterface<R>

    /** Runs [block] on rejection; the returned promise settles as this one. */
    fun otherwise(block: (Throwable) -> Unit): PromiseInterface<T>

    fun otherwise(block: (Rejectable, Throwable) -> Unit): PromiseInterface<T>

    /** Runs [block] once this promise settles, either way. */
    fun eventually(block: () -> Unit): PromiseInterface<T>

    /** Settles [target] with this promise's outcome. */
    fun takeDelegation(target: Promise<in T>)
}

open class Promise<T>(private val waitFor: Waitable? = null) : PromiseInterface<T>, Rejectable {
    private val lock = Object()

    @Volatile
    final override var state: PromiseInterface.PromiseState = PromiseInterface.PromiseState.PENDING
        private set

    private var value: T? = null
    private var reason: Throwable? = null
    private val onFulfilled = mutableListOf<(T) -> Unit>()
    private val onRejected = mutableListOf<(Throwable) -> Unit>()

    open fun resolve(value: T) {
        val handlers = synchronized(lock) {
            if (state != PromiseInterface.PromiseState.PENDING) return
            this.value = value
            state = PromiseInterface.PromiseState.FULFILLED
            val list = onFulfilled.toList()
            onFulfilled.clear()
            onRejected.clear()
            lock.notifyAll()
            list
        }
        handlers.forEach { it(value) }
    }

    override fun reject(reason: Throwable) {
        val handlers = synchronized(lock) {
            if (state != PromiseInterface.PromiseState.PENDING) return
            this.reason = reason
            state = PromiseInterface.PromiseState.REJECTED
            val list = onRejected.toList()
            onFulfilled.clear()
            onRejected.clear()
            lock.notifyAll()
            list
        }
        handlers.forEach { it(reason) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun subscribe(fulfilled: (T) -> Unit, rejected: (Throwable) -> Unit) {
        synchronized(lock) {
            if (state == PromiseInterface.PromiseState.PENDING) {
                onFulfilled.add(fulfilled)
                onRejected.add(rejected)
                return
            }
        }
        if (state == PromiseInterface.PromiseState.FULFILLED) fulfilled(value as T) else rejected(reason!!)
    }

    override fun <R> then(block: (T) -> R): PromiseInterface<R> = then { _: Rejectable, v: T -> block(v) }

    override fun <R> then(block: (Rejectable, T) -> R): PromiseInterface<R> {
        val next = Promise<R>()
        subscribe({
            try {
                next.resolve(block(next, it))
            } catch (e: Throwable) {
                next.reject(e)
            }
        }, { next.reject(it) })
        return next
    }

    override fun otherwise(block: (Throwable) -> Unit): PromiseInterface<T> = otherwise { _: Rejectable, e: Throwable -> block(e) }

    override fun otherwise(block: (Rejectable, Throwable) -> Unit): PromiseInterface<T> {
        subscribe({}, { guard { block(this, it) } })
        return this
    }

    override fun eventually(block: () -> Unit): PromiseInterface<T> {
        subscribe({ guard(block) }, { guard(block) })
        return this
    }

    override fun takeDelegation(target: Promise<in T>) {
        subscribe({ target.resolve(it) }, { target.reject(it) })
    }

    private fun guard(block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            mwarning("Promise callback throws error: $e")
        }
    }

    /**
     * Blocks the calling thread until [waitFor] has finished and this promise has settled.
     */
    override fun await() {
        waitFor?.await()
        synchronized(lock) {
            while (state == PromiseInterface.PromiseState.PENDING) lock.wait()
        }
    }

    companion object {
        fun <T> resolvedPromise(value: T): PromiseInterface<T> = Promise<T>().apply { resolve(value) }

        fun <T> rejectedPromise(reason: Throwable): PromiseInterface<T> = Promise<T>().apply { reject(reason) }
    }
}
