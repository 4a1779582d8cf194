/*
 * Background event carrying both the previous Player and the new Player.
 */
package com.welviza.gamekit.events

import com.welviza.gamekit.entities.Player

class PlayerSwitchedEvent(val oldPlayer: Player, val newPlayer: Player) : BackgroundEvent("player-switched")
