package com.welviza.gamekit.android.entity

import com.welviza.gamekit.entities.RevealedPlatform
import java.io.Serializable

/**
 * 查询SDK登录态时ThirdInfo类
 */
class ThirdInfo(var platform: RevealedPlatform, var type: Int, var message: String) : //登录类型
        Serializable {
    /**
     * 第三方平台对应的唯一ID
     */
    var id: String? = ""

    /**
     * 第三方平台对应的昵称
     */
    var name: String = ""

    /**
     * 第三方平台登陆成功后的token
     */
    var token: String = ""

    /** The platform's token secret, where it has one; message carries the status text. */
    var secret: String = ""
}
