package com.welviza.gamekit.reasons

// 玩家已经申请注销
class PlayerAppliedDeregisterReason constructor(
    message: String = ""
) : Throwable(message)
