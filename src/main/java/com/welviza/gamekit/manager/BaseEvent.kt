package com.welviza.gamekit.manager

/**
 * An event posted through a ReasonEventHub.
 */
open class BaseEvent(val name: String)
