/*
 * Throwable reason for an invalid verification code, with an empty default message.
 */
package com.welviza.gamekit.reasons

class VerificationCodeInvalidReason(message: String = "") : Throwable(message)
