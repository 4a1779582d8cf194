package com.welviza.gamekit.reasons

// 无效的回复
class InvalidResponseReason constructor(
    message: String = "Invalid response"
) : Throwable(message)
