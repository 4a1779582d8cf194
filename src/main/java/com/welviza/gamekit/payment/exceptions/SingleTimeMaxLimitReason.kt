/*
 * PaymentBaseReason subtype whose optional message and code go straight to the base constructor.
 */
package com.welviza.gamekit.payment.exceptions

open class SingleTimeMaxLimitReason(message: String = "", code: Int = 0) :
    PaymentBaseReason(message, code)
