/*
 * Runs promise-returning tasks one after another and lets a task of a lower-ordinal TaskLevel jump
 * ahead of the running one. New tasks wait in blockQueue, ordered by level, and move one at a time
 * into executingQueue, whose head is the task in progress. A task that outranks the current one
 * goes to the head of executingQueue and starts at once, without waiting for the current one to
 * finish. Each task's completion calls next, which drops the head and picks the following task,
 * and isExecuting stays true until both lists are empty.
 */
package com.welviza.gamekit.tasking

import com.welviza.gamekit.utils.Promise
import com.welviza.gamekit.utils.PromiseInterface

/**
 * 运行时任务调度：按 TaskLevel 优先级插队，依次执行异步任务
 * */
class PromptTaskQueue {
    private var isExecuting: Boolean = false
    /**
     * This is set when a task outranks the current one, so the next execute call starts it even
     * though isExecuting is true; execute clears it.
     */
    private var isForceDone: Boolean = false

    private val queue = mutableListOf<PromptTask>()
    private val blockQueue = mutableListOf<PromptTask>()
    private val executingQueue = mutableListOf<PromptTask>()

    class PromptTask(level: TaskLevel, run: () -> Unit) {
        var level: TaskLevel = level
        var run: () -> Unit = run
        var status: TaskStatus = TaskStatus.PENDING

        // Returning to PENDING lets doTask run the task again.
        fun reset() {
            this.status = TaskStatus.PENDING
        }
    }

    private var currentTask: PromptTask? = null

    /**
     * The task runs directly on the caller's thread, outside the queue and its ordering.
     */
    fun <T> executeSyncTask(task: () -> T): T {
        return task()
    }

    fun <T> executeAsyncTask(level: TaskLevel, task: () -> PromiseInterface<T>): PromiseInterface<T> {
        val promise = Promise<T>()
        // The queued task settles the promise from addAsyncTask, which is tied to the returned
        // promise through takeDelegation.
        addAsyncTask(level, task).takeDelegation(promise)
        execute()
        return promise
    }

    private fun <T> addAsyncTask(level: TaskLevel, task: () -> PromiseInterface<T>): PromiseInterface<T> {
        val promise = Promise<T>()
        val newTaskPrompt = PromptTask(level) {
            // A synchronous throw rejects the caller's promise like a rejected one.
            (try { task() } catch (error: Throwable) { Promise.rejectedPromise(error) })
                .then { promise.resolve(it) }
                .otherwise { promise.reject(it) }
                .eventually { next() }
        }
        // 优先级高于当前任务时插队，后进任务立即执行
        val curTask = currentTask
        if (curTask != null) {
            // Enum < compares declaration order, so FORCED (0) outranks INTERACTION (1); weight is
            // not read here.
            if (newTaskPrompt.level < curTask.level) {
                executingQueue.add(0, newTaskPrompt)
                isForceDone = true
            } else if (blockQueue.isNotEmpty()) {
                val firstBlockTask = blockQueue.first()
                // 优先级高于 blockQueue 首项则进执行队列，否则进 blockQueue
                if (newTaskPrompt.level < firstBlockTask.level) {
                    // For example, when the current task is FORCED and blockQueue starts with
                    // INTERACTION, a new FORCED task runs after the current one, ahead of every
                    // blocked task.
                    executingQueue.add(newTaskPrompt)
                } else {
                    // Ahead of the first blocked task of a lower priority, behind the others.
                    val index = blockQueue.indexOfFirst { newTaskPrompt.level < it.level }
                    // For example, blockQueue [FORCED, INTERACTION] gets a new FORCED task at
                    // index 1, while a new INTERACTION task finds no index and is appended.
                    blockQueue.add(if (index < 0) blockQueue.size else index, newTaskPrompt)
                }
            } else blockQueue.add(newTaskPrompt)
        } else { blockQueue.add(newTaskPrompt) }
        return promise
    }

    private fun execute() {
        // While a task runs, further calls only queue their task, unless isForceDone lets an
        // outranking one through.
        if (isExecuting && !isForceDone) { return }
        isForceDone = false
        isExecuting = true
        matchExecuteTask()
    }

    // 什么时候执行到这里，isExecuting = true
    private fun next() {
        // 执行完之后一定先移除队列
        executingQueue.removeAt(0)
        currentTask = null
        // see what task's next
        matchExecuteTask()
    }

    private fun matchExecuteTask() {
        if (executingQueue.isNotEmpty())  { // 只要存在任务一定需要执行第一项
            doTask(executingQueue.first())
        }
        else if (blockQueue.isNotEmpty()) { // 执行block队列
            val blockFirst = blockQueue.first()
            executingQueue.add(blockFirst)
            blockQueue.removeAt(0)
            doTask(blockFirst)
        }
        else { // 重归
            currentTask = null
            isExecuting = false
        }
    }

    private fun doTask(task: PromptTask) {
        currentTask = task
        when (currentTask?.status) {
            // A task that is already running, such as one pushed behind an outranking task, is
            // left alone, and its own completion calls next.
            TaskStatus.EXECUTING -> {}
            TaskStatus.PENDING -> { try { // 已执行清空，不在将错误抛出
                currentTask?.status = TaskStatus.EXECUTING
                // run already turns the task's own throws into a rejection, so this catch handles
                // throws from the promise chain and keeps the queue moving.
                currentTask?.run?.invoke() } catch (error: Throwable) { next() }
            }
            else -> next() // 跳过
        }
    }

    enum class TaskLevel(val weight: Int) { // 只记权重
        FORCED(0),
        INTERACTION(1),
    }

    enum class TaskStatus (val value: String)  {
        EXECUTING("executing"),
        PENDING("pending"),
        FAILED("failed")
    }
}
