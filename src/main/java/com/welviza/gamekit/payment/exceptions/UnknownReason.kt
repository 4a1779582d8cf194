/*
 * Open Throwable with an optional message; having no code, it sits outside PaymentBaseReason.
 */
package com.welviza.gamekit.payment.exceptions

open class UnknownReason(message: String = "") : Throwable(message)
