// Stand-in for the VK SDK 2.x (VKAuthCallback)
package com.vk.api.sdk.auth;

public interface VKAuthCallback {
    int AUTH_CANCELED = 1;
    int UNKNOWN_ERROR = 2;

    void onLogin(VKAccessToken token);

    void onLoginFailed(int errorCode);
}
