/*
 * Throwable reason for an invalid player token, with an empty default message.
 */
package com.welviza.gamekit.reasons

class PlayerTokenInvalidReason(message: String = "") : Throwable(message)
