package com.welviza.gamekit.reasons

// 玩家被阻挡
class PlayerBlockReason constructor(
    message: String = "",
    val token: String
) : Throwable(message)
