package com.welviza.gamekit.payment

/**
 * Payment refusals from the server: each kind owns a range of codes, and UdpApiError turns a code
 * inside a range into that kind's payment reason.
 */
enum class PaymentApiStatusCode(val range: IntRange) {
    REPAYMENT(9001..9001),
    PAYMENT_BLOCK(9002..9002),
    FORBIDDEN_PLACE_ORDER(9003..9099),
    PAY_MINIMUM_AGE(9101..9199),
    PAY_SINGLE_TIME_REACH_MAX(9201..9299),
    PAY_WILL_REACH_MAX(9301..9399),
    PAY_REACHED_MAX(9401..9499),
    PAY_NO_REAL_NAME_AUTHENTICATION(9501..9599),
}
