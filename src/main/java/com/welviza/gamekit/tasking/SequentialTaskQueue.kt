/*
 * Collects sync and promise-returning tasks and runs them strictly in order once execute is
 * called, with executionPromise settling when all of them finish or the first one fails. A task's
 * success calls next, so each async task starts only after the previous promise resolves. A throw
 * or a rejection rejects that task's promise, every task still queued and executionPromise.
 */
package com.welviza.gamekit.tasking

import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface

/**
 * 按顺序依次执行任务的队列（Sequential）
 */
class SequentialTaskQueue {
    class SyncTask(val run: () -> Unit, val fail: (Throwable) -> Unit)

    private val executionPromise = Promise<Unit>()
    private val queue = mutableListOf<SyncTask>()
    private var started = false

    @Synchronized
    fun <T> addTask(task: () -> T): Promise<T> {
        val promise = Promise<T>()
        queue.add(SyncTask({
            promise.resolve(task())
            next()
        }, { promise.reject(it) }))

        return promise
    }

    @Synchronized
    fun <T> addAsyncTask(task: () -> PromiseInterface<T>): PromiseInterface<T> {
        val promise: Promise<T> = Promise()
        queue.add(SyncTask({
            task()
                .then { it -> promise.resolve(it); next() }
                .otherwise { it -> promise.reject(it); failRest(it) }
        }, { promise.reject(it) }))

        return promise
    }

    fun execute(): PromiseInterface<Unit> {
        // execute may run only once, and a second call throws.
        if (started) {
            throw IllegalStateException("Queue is already started")
        }

        started = true
        next()

        return executionPromise
    }

    private fun next() {
        // An empty queue, whether at start or after the last task, resolves executionPromise.
        if (queue.isEmpty()) return executionPromise.resolve(Unit)

        val first = queue.first()
        queue.removeAt(0)
        try {
            first.run()
        } catch (error: Throwable) {
            first.fail(error)
            failRest(error)
        }
    }

    /** Rejects every task not yet started, e.g. when the queue will never be executed. */
    fun failRest(reason: Throwable) {
        for (task in queue) {
            task.fail(reason)
        }

        executionPromise.reject(reason)
    }

}
