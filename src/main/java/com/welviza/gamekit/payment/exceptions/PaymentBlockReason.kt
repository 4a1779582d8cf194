/*
 * Subtype of PaymentBaseReason that adds nothing beyond forwarding its message and code.
 */
package com.welviza.gamekit.payment.exceptions

open class PaymentBlockReason(message: String = "", code: Int = 0) :
    PaymentBaseReason(message, code)
