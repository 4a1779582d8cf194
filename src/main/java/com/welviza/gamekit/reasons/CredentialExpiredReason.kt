package com.welviza.gamekit.reasons

// 登陆凭证过期
class CredentialExpiredReason constructor(
    message: String = ""
) : Throwable(message)
