package com.welviza.gamekit.reasons

// 不存在登陆记录
class NoLoginHistoryReason: Throwable()
