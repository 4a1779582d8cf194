/*
 * Background event named "anti_addiction" that carries the affected Player.
 */
package com.welviza.gamekit.events

import com.welviza.gamekit.entities.Player

class AntiAddictionEvent(val player: Player) : BackgroundEvent("anti_addiction")
