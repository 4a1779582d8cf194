package com.welviza.gamekit.reasons

// 没有回复
class NoResponseReason constructor(
    message: String = ""
) : Throwable(message)
