package com.welviza.gamekit.reasons

// 网络错误
class NetworkErrorReason constructor(
    message: String = ""
) : Throwable(message)
