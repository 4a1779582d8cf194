/*
 * PaymentBaseReason subtype with a required String availableAmount, which must be passed even when
 * message and code are left at their defaults.
 */
package com.welviza.gamekit.payment.exceptions

open class WillReachMaxLimitReason(
    message: String = "",
    val availableAmount: String,
    code: Int = 0
) : PaymentBaseReason(message, code)
