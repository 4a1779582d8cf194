/*
 * Throwable reason for a user that does not exist, with an empty default message.
 */
package com.welviza.gamekit.reasons

class UserNotExistReason(message: String = "") : Throwable(message)
