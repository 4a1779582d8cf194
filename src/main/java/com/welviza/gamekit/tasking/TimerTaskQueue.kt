/*
 * Collects timer tasks and, once execute is called, registers one engine event that adds 10 to a
 * counter on each tick and runs every task whose interval divides it. Calling execute a second
 * time throws.
 */
package com.welviza.gamekit.tasking

import com.welviza.gamekit.utils.TimerEngine

class TimerTaskQueue(var engine: TimerEngine) {

    private var number: Int = 0
    private var started = false

    private val queue: MutableList<TimerTask> = mutableListOf()

    fun addCycleTask(
        interval: Int = 10,
        task: () -> Unit
    ) {
        val t = TimerTask(TimerTaskType.CYCLE, task)
        t.interval = interval
        queue.add(t)
    }

    fun addTask(task: TimerTask) {
        queue.add(task)
    }

    fun execute() {
        if (started) {
            throw IllegalStateException("Queue is already started")
        }
        started = true
        engine.event {
            number += 10
            queue.forEach {
                // With interval 30, a task runs on the third, sixth and ninth ticks, when the
                // counter reaches 30, 60 and 90.
                if (number % it.interval == 0) {
                    it.run()
                }
            }
        }
        engine.resume()
    }

    fun schedule(task: () -> Unit) {
        engine.schedule(task)
    }
}
