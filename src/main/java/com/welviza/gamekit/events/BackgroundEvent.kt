package com.welviza.gamekit.events

/**
 * An event the kit posts to the game through BackgroundEvents.
 */
open class BackgroundEvent(val name: String)
