/*
 * Plain Throwable with an optional message and no code, unlike the PaymentBaseReason family.
 */
package com.welviza.gamekit.payment.exceptions

open class OperationCancelReason(message: String = "") : Throwable(message)
