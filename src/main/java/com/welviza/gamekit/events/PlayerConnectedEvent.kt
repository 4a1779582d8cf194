/*
 * Background event named "connected" that carries the connected Player.
 */
package com.welviza.gamekit.events

import com.welviza.gamekit.entities.Player

class PlayerConnectedEvent(val player: Player) : BackgroundEvent("connected")
