/*
 * PaymentBaseReason subtype; its message and code default to empty and 0 respectively.
 */
package com.welviza.gamekit.payment.exceptions

open class ReachedMaxLimitReason(message: String = "", code: Int = 0) :
    PaymentBaseReason(message, code)
