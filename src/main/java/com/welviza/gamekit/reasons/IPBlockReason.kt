package com.welviza.gamekit.reasons

// IP被阻挡
class IPBlockReason constructor(
    message: String = "",
    val token: String
) : Throwable(message)
