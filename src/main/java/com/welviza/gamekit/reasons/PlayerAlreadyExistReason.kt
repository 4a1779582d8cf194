package com.welviza.gamekit.reasons

// 用户已经存在
class PlayerAlreadyExistReason constructor(
    message: String = ""
) : Throwable(message)
