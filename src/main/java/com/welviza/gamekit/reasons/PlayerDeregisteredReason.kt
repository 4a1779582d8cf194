/*
 * Throwable reason for a deregistered player, with an empty default message.
 */
package com.welviza.gamekit.reasons

class PlayerDeregisteredReason(message: String = "") : Throwable(message)
