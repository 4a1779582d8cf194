package com.games.sdk.base.utils;

import com.games.sdk.SdkCallback;

/**
 * SdkPlatform.test: lets the game check the SDK's state by key ("version", "server", "udid",
 * "uid", "login", "sandbox"); an unknown key is an error.
 */
public class CallbackHelper {
    public static void test(String key, SdkCallback sdkCallback) {
        if (sdkCallback == null) {
            return;
        }
        String value;
        if ("version".equals(key)) value = SdkUtils.getSdkVersionInfo();
        else if ("server".equals(key)) value = com.games.sdk.base.net.AccountService.getInstance().getBaseUrl();
        else if ("udid".equals(key)) value = SdkUtils.getUdid();
        else if ("uid".equals(key)) value = SdkGlobals.userInfo == null ? "" : SdkGlobals.userInfo.uid;
        else if ("login".equals(key)) value = String.valueOf(SdkUtils.isLoggedIn());
        else if ("sandbox".equals(key)) value = String.valueOf(SdkUtils.isSandboxMode());
        else {
            sdkCallback.error("unknown key: " + key);
            return;
        }
        sdkCallback.success(value);
    }
}
