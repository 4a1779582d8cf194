/*
 * Calls every added handler, in the order added, for each posted event; a handler that throws is
 * logged as a warning, and the remaining handlers still run.
 */
package com.welviza.gamekit.manager

import com.welviza.gamekit.logging.mwarning

class ReasonEventHub <EventType : BaseEvent> {
    private val handlers = mutableListOf<((EventType) -> Unit)>()

    fun post(event: EventType) {
        handlers.forEach {
            try {
                it(event)
            } catch (e: Throwable) {
                mwarning("Event handler of [${event.name}] throws error: $e")
            }
        }
    }

    fun add(run: (EventType) -> Unit) {
        handlers.add(run)
    }
}
