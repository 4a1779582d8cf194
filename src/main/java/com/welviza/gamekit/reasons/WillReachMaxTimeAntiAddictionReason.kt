/*
 * AntiAddictionReason subtype with a fixed Chinese default message and no other fields.
 */
package com.welviza.gamekit.reasons

class WillReachMaxTimeAntiAddictionReason(
    message: String = "根据国家政策规定，您的账号已被纳入防沉迷体系，您的账号即将下线，请合理安排游戏时间。"
) : AntiAddictionReason(message)
