/*
 * Open Throwable that carries only a message, which defaults to an empty string.
 */
package com.welviza.gamekit.payment.exceptions

open class CheckDeliveryResultFailReason(message: String = "") : Throwable(message)
