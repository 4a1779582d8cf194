package com.welviza.gamekit.reasons

// 设备被阻挡
class DeviceBlockReason constructor(
    message: String = "",
    val token: String
) : Throwable(message)
