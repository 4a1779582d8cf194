package com.welviza.gamekit.udp

/**
 * Codes must stay unique, because getProperReason matches on the first equal value. Negative
 * values are local client errors; the rest come from the server.
 */
enum class UdpApiStatusCode(val code: Int) {
    // 本地代码错误（用负整数表示）
    HTTP_NO_RESPONSE(-1), // 没有收到response
    HTTP_BAD_RESPONSE(-2), // 收到的response结构不正确, 比如收到的response不是json格式
    HTTP_NETWORK_ERROR(-3), // 设备网络问题

    LOGIN_USER_NOT_EXIST(1001), // 用户不存在
    LOGIN_WRONG_PASSWORD(1002), // 用户密码错误
    CONNECT_TO_EXIST_PLAYER(2001), // 重复注册
    THIRD_PARTY_LOGIN_ERROR(1004), // 第三方用户登录错误
    REGISTER_USER_ALREADY_EXIST(1003), // 注册重复
    PLAYER_TOKEN_INVALID(3002), // player token无效
    DEVICE_BLOCK(1005), // 设备封禁
    PLAYER_BLOCK(1006), // 玩家封禁
    REFRESH_TOKEN_INVALID(3003), // refresh token失效或不存在
    VERIFICATION_CODE_INVALID(1010), // 玩家验证码无效
    IP_BLOCK(1007), // IP封禁
    RECAPTCHA_CHALLENGE_ACCOUNT(7004), // recaptcha的错误，需要玩家进行recaptcha登录认证

    // 防沉迷(用5开头表示)
    AGE_ANTI_ADDICTION(5001), // 玩家年龄限制, 不能登录游戏
    TIME_PERIOD_ANTI_ADDICTION(5002), // 当前时间不能登录游戏
    MAX_TIME_ANTI_ADDICTION(5003), // 游戏时长达到上限
    DEVICE_ANTI_ADDICTION(5004), // 同设备同时在线限制
    RE_REAL_NAME_AUTHENTICATION(5005),  // 实名认证限制登录

    // payment returns
    PAY_BLOCK_REPAY(9001),
    PAY_BLOCK_NOT_REPAY(9002),
    /**
     * This is negative like the local HTTP codes, so it must not collide with -1 to -3.
     */
    UUID_NONIDENTICAL(-33),

    // platform returns
    PLAYER_APPLIED_DEREGISTER(6003), // 玩家已经申请注销
    /**
     * getProperReason has no branch for 6004, so it surfaces as the raw UdpApiError.
     */
    PLAYER_DEREGISTER_EXCEPTION(6004), // 注销接口异常
    PLAYER_DEREGISTERED(6005), // 玩家已注销
}
