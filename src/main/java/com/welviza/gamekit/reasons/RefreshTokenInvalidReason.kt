/*
 * Throwable reason for an invalid refresh token, with an empty default message.
 */
package com.welviza.gamekit.reasons

class RefreshTokenInvalidReason(message: String = "") : Throwable(message)
