/*
 * Throwable reason for a failed third-party verification, with an empty default message.
 */
package com.welviza.gamekit.reasons

class ThirdPartyVerificationFailureReason(message: String = "") : Throwable(message)
