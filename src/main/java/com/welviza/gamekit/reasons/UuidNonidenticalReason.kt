/*
 * Throwable reason for mismatched UUIDs, with an empty default message.
 */
package com.welviza.gamekit.reasons

class UuidNonidenticalReason(message: String = "") : Throwable(message)
