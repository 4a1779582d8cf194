/*
 * Runs the LINE login flow and returns its outcome as an activity result. onCreate launches LINE's
 * login activity with the channel id from the package settings. onActivityResult reads the login
 * result from the returned intent and maps its response code to a ThirdInfo. setResult then stores
 * it under "data" and finishes.
 */
package com.welviza.gamekit.android.activity

import android.content.Intent
import android.os.Bundle
import com.linecorp.linesdk.LineApiResponseCode
import com.linecorp.linesdk.Scope
import com.linecorp.linesdk.auth.LineAuthenticationParams
import com.linecorp.linesdk.auth.LineLoginApi
import com.welviza.gamekit.android.entity.PackageSettings
import com.welviza.gamekit.android.entity.ThirdInfo
import com.welviza.gamekit.entities.RevealedPlatform

/**
 * LINE sign-in for the login and bind screens, no UI of its own (channel id: setting
 * line_channel_id): result 200 with a ThirdInfo (access token, display name), 202 when the user
 * cancels, 201 on an error.
 */
class GameKitLoginByLine : GameKitBaseActivity() {

    companion object {
        private const val REQUEST_LINE_LOGIN = 9002
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the profile scope is requested, which covers the display name read on success.
        val params = LineAuthenticationParams.Builder().scopes(listOf(Scope.PROFILE)).build()
        startActivityForResult(
            LineLoginApi.getLoginIntent(this, PackageSettings.get("line_channel_id"), params),
            REQUEST_LINE_LOGIN
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored and leave this activity open.
        if (requestCode != REQUEST_LINE_LOGIN) return
        val result = LineLoginApi.getLoginResultFromIntent(data)
        when (result.responseCode) {
            LineApiResponseCode.SUCCESS -> setResult(ThirdInfo(RevealedPlatform.LINE, 200, "login line is success").apply {
                // A success without a profile or a credential falls back to empty strings for the
                // name and the token.
                name = result.lineProfile?.displayName ?: ""
                token = result.lineCredential?.accessToken?.tokenString ?: ""
            })
            LineApiResponseCode.CANCEL -> setResult(ThirdInfo(RevealedPlatform.LINE, 202, "login line is cancelled"))
            else -> setResult(ThirdInfo(RevealedPlatform.LINE, 201, result.responseCode.toString()))
        }
    }

    /** thirdInfo.type becomes the activity result code. */
    private fun setResult(thirdInfo: ThirdInfo) {
        setResult(thirdInfo.type, Intent().putExtra("data", thirdInfo))
        finish()
    }
}
