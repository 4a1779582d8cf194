package com.welviza.gamekit.reasons

// 错误的回复
class BadResponseReason constructor(
    message: String = ""
) : Throwable(message)
