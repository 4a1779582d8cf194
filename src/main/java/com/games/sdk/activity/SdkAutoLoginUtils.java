package com.games.sdk.activity;

import android.content.Intent;
import android.os.Bundle;

import com.android.sdk.callback.RequestCallback;
import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.base.utils.SdkUtils2;

/**
 * SdkPlatform.login: logs in again with the stored account, or through the device when none is
 * stored, then hands the user to the game (reloadGame). When the stored login is refused the
 * login screen opens instead.
 */
public class SdkAutoLoginUtils extends SdkBaseActivity {

    public static final String TAG = "SdkAutoLoginUtils";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWaitScreen(true);
        AccountService.getInstance().autoLogin(new RequestCallback() {
            @Override
            public void success(Object data, String code, String msg) {
                setWaitScreen(false);
                SdkUtils.onLoginSuccess();
                if (SdkGlobals.platformInterface != null) {
                    SdkGlobals.platformInterface.reloadGame(SdkGlobals.userInfo);
                    SdkUtils2.notifyReloadGame();
                }
                finish();
            }

            @Override
            public void fail(String code, String msg) {
                SdkUtils.logError(TAG, "auto login failed: " + code + " " + msg);
                SdkUtils.showToast(SdkAutoLoginUtils.this, msg == null || msg.isEmpty()
                        ? getString(R.string.sdk_login_notice_autologin_exception) : msg);
                setWaitScreen(false);
                finish();
            }

            @Override
            public void exception(Exception e) {
                SdkUtils.logError(TAG, "auto login: " + e);
                // the server could not be reached: ConnectionChangeReceiver logs in once the network is back
                SdkGlobals.pendingLoginInfo = new com.games.sdk.vo.UserInfo();
                SdkUtils.showToast(SdkAutoLoginUtils.this, getString(R.string.sdk_login_notice_autologin_exception));
                setWaitScreen(false);
                finish();
            }

            @Override
            public void oAuthFail() {
                // the stored account is no longer valid: forget it and let the user log in
                AccountService.getInstance().forgetAccount();
                setWaitScreen(false);
                Intent intent;
                if (SdkUtils.isSandboxMode()) {
                    intent = new Intent(SdkAutoLoginUtils.this, SdkSandboxLoginActivity.class)
                            .putExtra("action_type_sandbox", "1")
                            .putExtra("from_type_sandbox", "auto_login");
                } else {
                    intent = new Intent(SdkAutoLoginUtils.this, SdkLoginActivity.class);
                }
                startActivity(intent);
                finish();
            }
        });
    }
}
