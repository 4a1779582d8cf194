package com.welviza.gamekit.android.activity

import android.content.Intent
import android.os.Bundle
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.welviza.gamekit.android.entity.ThirdInfo
import com.welviza.gamekit.entities.RevealedPlatform

/**
 * Facebook sign-in for the login and bind screens, no UI of its own: result 200 with a ThirdInfo
 * (access token, user id, name), 202 when the user cancels, 201 on an error.
 */
class GameKitLoginByFacebook : GameKitBaseActivity() {

    private val callbackManager: CallbackManager = CallbackManager.Factory.create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        LoginManager.getInstance().registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(result: LoginResult) {
                setResult(ThirdInfo(RevealedPlatform.FACEBOOK, 200, "login facebook is success").apply {
                    id = result.accessToken.userId
                    name = Profile.getCurrentProfile()?.name ?: ""
                    token = result.accessToken.token
                })
            }

            override fun onCancel() {
                setResult(ThirdInfo(RevealedPlatform.FACEBOOK, 202, "login facebook is cancelled"))
            }

            override fun onError(error: FacebookException) {
                setResult(ThirdInfo(RevealedPlatform.FACEBOOK, 201, error.message ?: ""))
            }
        })
        // user_friends: GameKit's getFriends reads the player's Facebook friends with this token.
        LoginManager.getInstance().logInWithReadPermissions(this, listOf("public_profile", "email", "user_friends"))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        callbackManager.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        LoginManager.getInstance().unregisterCallback(callbackManager)
        super.onDestroy()
    }

    /** thirdInfo.type becomes the activity result code. */
    private fun setResult(thirdInfo: ThirdInfo) {
        setResult(thirdInfo.type, Intent().putExtra("data", thirdInfo))
        finish()
    }
}
