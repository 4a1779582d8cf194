/*
 * Sends each event to every registered handler in the order they were added, and catches and logs
 * any handler failure so the handlers after it still run.
 */
package com.welviza.gamekit.events

import com.welviza.gamekit.logging.mwarning

class EventHub<EventType : BackgroundEvent> {

    private val handlers = mutableListOf<EventType.() -> Unit>()

    fun notify(event: EventType) {
        for (handler in handlers) {
            try {
                event.handler()
            } catch (e: Throwable) {
                mwarning("Event handler of [${event.name}] throws error: $e")
            }
        }
    }

    fun then(run: EventType.() -> Unit) {
        handlers.add(run)
    }
}
