/*
 * Wraps a callback that runs on every call for CYCLE tasks, but only on the first call for ONCE
 * tasks; interval defaults to 10.
 */
package com.welviza.gamekit.tasking

class TimerTask(
    val type: TimerTaskType,
    val run: () -> Unit
) {
    var interval = 10
    private var isFinished = false

    fun run() {
        when (type) {
            TimerTaskType.ONCE -> {
                if (isFinished) return
                run.invoke()
                isFinished = true
            }
            TimerTaskType.CYCLE -> {
                run.invoke()
            }
        }
    }
}
