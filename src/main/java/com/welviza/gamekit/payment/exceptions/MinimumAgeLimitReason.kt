/*
 * PaymentBaseReason subtype whose message defaults to empty and code to 0, both forwarded.
 */
package com.welviza.gamekit.payment.exceptions

open class MinimumAgeLimitReason(message: String = "", code: Int = 0) :
    PaymentBaseReason(message, code)
