package com.games.sdk.activity;

import android.content.Intent;
import android.os.Bundle;

import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

/**
 * VK sign-in for the bind, login, share and friends screens: RESULT_OK with "name" (the VK user
 * id), "email", "token" and "secret", 2 when the user cancels, RESULT_CANCELED on an error.
 */
public class SdkLoginByVK extends SdkBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VKSdk.login(this, "friends", "wall", "photos", "email");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken token) {
                setResult(RESULT_OK, new Intent()
                        .putExtra("name", token.userId)
                        .putExtra("email", token.email)
                        .putExtra("token", token.accessToken)
                        .putExtra("secret", token.secret));
                finish();
            }

            @Override
            public void onError(VKError error) {
                setResult(error != null && error.errorCode == VKError.VK_CANCELED ? 2 : RESULT_CANCELED);
                finish();
            }
        });
        if (!handled) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
