/*
 * Open Throwable base that keeps a public Int code beside the message; the defaults are empty and
 * 0.
 */
package com.welviza.gamekit.payment.exceptions

open class PaymentBaseReason(message: String = "", val code: Int = 0) : Throwable(message)
