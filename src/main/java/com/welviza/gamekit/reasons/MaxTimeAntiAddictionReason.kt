package com.welviza.gamekit.reasons

// 游戏时长被防沉迷阻挡
class MaxTimeAntiAddictionReason constructor(
    message: String = "根据国家政策规定，您的账号已被纳入防沉迷体系，您的游戏时长已达上限或当前时段禁止登录游戏。",
    val age: Int = 0
) : AntiAddictionReason(message)
