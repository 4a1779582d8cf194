/*
 * Runs the VK sign-in flow inside a short-lived activity and returns its outcome to the caller as
 * a ThirdInfo result. onCreate opens the VK login screen. When that screen returns,
 * onActivityResult hands the raw result to the VK SDK, whose callback either fetches the signed-in
 * user's profile or reports the error code. Every path that reaches setResult(ThirdInfo) ends the
 * activity there.
 */
package com.welviza.gamekit.android.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle

import com.welviza.gamekit.android.entity.ThirdInfo
import com.welviza.gamekit.android.entity.VKUser
import com.welviza.gamekit.android.utils.VKUsersCommand
import com.welviza.gamekit.entities.RevealedPlatform
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthCallback
import com.vk.api.sdk.auth.VKScope

/**
 *@description:  VK登录
 */
class GameKitLoginByVK : GameKitBaseActivity() {

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val scope = listOf(VKScope.EMAIL, VKScope.FRIENDS, VKScope.WALL, VKScope.PHOTOS, VKScope.OFFLINE)
        VK.login(this, scope)
    }

    @SuppressLint("ResourceType")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A new callback is built for each result and passed to VK.onActivityResult, which calls
        // onLogin or onLoginFailed when the result belongs to the VK login.
        val callback = object : VKAuthCallback {
            override fun onLogin(token: VKAccessToken) {
                // User passed authorization
                val usersCallback = object : VKApiCallback<List<VKUser>> {
                    override fun success(result: List<VKUser>) {
                        // If the user list is empty, or the activity is already finishing, no
                        // result is set and finish is not called from here.
                        if (!isFinishing && result.isNotEmpty()) {
                            // Only the first user in the list is used. For example, firstName "X"
                            // and lastName "Y" give "X Y".
                            val userName = result.first().run {
                                "$firstName $lastName"
                            }
                            setResult(ThirdInfo(
                                RevealedPlatform.VK,
                                200,
                                "login vk is success"
                            ).apply {
                                name = userName
                                this.token = token.accessToken
                            })
                        }
                    }

                    override fun fail(error: Exception) {
                        // The login still counts as successful; only the user name is unknown
                        setResult(ThirdInfo(
                            RevealedPlatform.VK,
                            200,
                            "login vk is success"
                        ).apply {
                            // The name is set to a single space, but the access token is still
                            // passed on, so the caller gets a login without a profile name.
                            name = " "
                            this.token = token.accessToken
                        })
                    }
                }
                // 返回与userId关联的用户数据
                VK.execute(VKUsersCommand(), usersCallback)
            }

            // The error code becomes the message text under code 201, and no token or name is set.
            override fun onLoginFailed(errorCode: Int) {
                // User didn't pass authorization
                setResult(ThirdInfo(
                    RevealedPlatform.VK,
                    201,
                    errorCode.toString()
                ))
            }
        }
        VK.onActivityResult(requestCode, resultCode, data, callback)
    }
    
    /**
     * Puts the ThirdInfo under the "data" extra, uses its type as the result code, and finishes,
     * so each call ends this activity.
     */
    fun setResult(thirdInfo: ThirdInfo){
            setResult(thirdInfo.type, Intent().putExtra("data", thirdInfo))
        finish()
    }
}
