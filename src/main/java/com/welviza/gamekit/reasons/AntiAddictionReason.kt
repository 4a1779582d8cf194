package com.welviza.gamekit.reasons

// 被防沉迷阻挡
abstract class AntiAddictionReason constructor(
    message: String = ""
) : Throwable(message)
