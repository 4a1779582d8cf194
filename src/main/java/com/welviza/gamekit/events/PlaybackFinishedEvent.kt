/*
 * Background event with no payload, named "playback-finished", marking the end of playback.
 */
package com.welviza.gamekit.events

class PlaybackFinishedEvent : BackgroundEvent("playback-finished")
