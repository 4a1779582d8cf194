/*
 * An event carrying a Throwable, posted under the name reason-event.
 */
package com.welviza.gamekit.manager

class ReasonEvent(val reason: Throwable): BaseEvent("reason-event")
