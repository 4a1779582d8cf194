package com.welviza.gamekit.reasons

// 用户支付被防沉迷阻挡
class PaymentAntiIndulgedReason constructor(
    message: String = ""
) : Throwable(message)
