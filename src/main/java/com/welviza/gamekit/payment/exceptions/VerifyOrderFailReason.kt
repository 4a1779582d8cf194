/*
 * Open Throwable holding only a message that defaults to an empty string, with no code.
 */
package com.welviza.gamekit.payment.exceptions

open class VerifyOrderFailReason(message: String = "") : Throwable(message)
