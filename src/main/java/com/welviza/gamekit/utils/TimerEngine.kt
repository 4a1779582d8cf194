package com.welviza.gamekit.utils

/**
 * The platform's clock. TimerTaskQueue counts 10 seconds per [event] tick.
 */
interface TimerEngine {
    /** Registers [block] to run on every tick, once every 10 seconds while the timer runs. */
    fun event(block: () -> Unit)

    /** Starts, or restarts, the ticks. */
    fun resume()

    /** Runs [task] once, on the SDK thread, as soon as possible. */
    fun schedule(task: () -> Unit)
}
