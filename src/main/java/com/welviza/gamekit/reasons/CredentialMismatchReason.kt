package com.welviza.gamekit.reasons

// 登陆凭证不匹配
class CredentialMismatchReason constructor(
    message: String = ""
) : Throwable(message)
