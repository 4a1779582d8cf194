/*
 * Runs the Google sign-in flow and hands its outcome back to the calling screen as an activity
 * result. onCreate builds sign-in options that ask for the email and an ID token, then launches
 * Google's sign-in activity. onActivityResult turns the returned intent into a ThirdInfo, and
 * setResult stores it under "data" and finishes.
 */
package com.welviza.gamekit.android.activity

import android.content.Intent
import android.os.Bundle
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.welviza.gamekit.android.entity.PackageSettings
import com.welviza.gamekit.android.entity.ThirdInfo
import com.welviza.gamekit.entities.RevealedPlatform

/**
 * Google sign-in for the login and bind screens, no UI of its own (web client id: setting
 * default_web_client_id): result 200 with a ThirdInfo (id token, name), 202 when the user cancels,
 * 201 on an error.
 */
class GameKitLoginByGoogle : GameKitBaseActivity() {

    companion object {
        private const val REQUEST_SIGN_IN = 9001
        /** GoogleSignInStatusCodes.SIGN_IN_CANCELLED */
        private const val SIGN_IN_CANCELLED = 12501
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val options = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .requestIdToken(PackageSettings.get("default_web_client_id"))
            .build()
        startActivityForResult(GoogleSignIn.getClient(this, options).signInIntent, REQUEST_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results for any other request code are ignored and leave this activity open.
        if (requestCode != REQUEST_SIGN_IN) return
        try {
            // getResult throws ApiException when sign-in failed, which moves control to the catch
            // branch below.
            val account = GoogleSignIn.getSignedInAccountFromIntent(data).getResult(ApiException::class.java)
            setResult(ThirdInfo(RevealedPlatform.GOOGLE, 200, "login google is success").apply {
                // Only the name and the token are filled in; the account id is not copied. A null
                // account yields empty strings.
                name = account?.displayName ?: ""
                token = account?.idToken ?: ""
            })
        } catch (e: ApiException) {
            if (e.statusCode == SIGN_IN_CANCELLED) {
                setResult(ThirdInfo(RevealedPlatform.GOOGLE, 202, "login google is cancelled"))
            } else {
                // The message is just the numeric status code as text; a status of 7, for example,
                // becomes "7".
                setResult(ThirdInfo(RevealedPlatform.GOOGLE, 201, e.statusCode.toString()))
            }
        }
    }

    /** thirdInfo.type becomes the activity result code. */
    private fun setResult(thirdInfo: ThirdInfo) {
        setResult(thirdInfo.type, Intent().putExtra("data", thirdInfo))
        finish()
    }
}
