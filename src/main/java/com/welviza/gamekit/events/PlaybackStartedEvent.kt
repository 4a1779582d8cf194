/*
 * Background event for playback start; hasSound defaults to false when omitted.
 */
package com.welviza.gamekit.events

class PlaybackStartedEvent(val hasSound: Boolean = false) : BackgroundEvent("playback-started")
