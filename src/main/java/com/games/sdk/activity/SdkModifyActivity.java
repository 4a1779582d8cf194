/*
 * Lets a signed-in user change the password. The click handler checks both fields, shows the wait
 * screen and calls AccountService.modifyPassword. Each callback hides the wait screen, and only
 * success closes the page.
 */
package com.games.sdk.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.sdk.callback.RequestCallback;
import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.utils.SdkUtils;

/**
 * Change password (person center row 3, passport accounts): the current and the new password go
 * to the server.
 */
public class SdkModifyActivity extends SdkBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_modify);
        initializeToolbar(R.drawable.sdk_common_head_sysback, 0, null);
        setTitle(getString(R.string.sdk_modify_title));

        final EditText oldInput = (EditText) findViewById(R.id.sdk_modify_old_password);
        final EditText newInput = (EditText) findViewById(R.id.sdk_modify_new_password);
        findViewById(R.id.sdk_modify_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String oldPassword = oldInput.getText().toString().trim();
                String newPassword = newInput.getText().toString().trim();
                // Any non-empty current password passes, while the new one must satisfy
                // SdkUtils.isValidPassword. Both fields are trimmed first, and both failures show
                // the same hint.
                if (TextUtils.isEmpty(oldPassword) || !SdkUtils.isValidPassword(newPassword)) {
                    SdkUtils.showToast(SdkModifyActivity.this, getString(R.string.sdk_modify_new_hint));
                    return;
                }
                setWaitScreen(true);
                AccountService.getInstance().modifyPassword(oldPassword, newPassword, new RequestCallback() {
                    @Override
                    public void success(Object data, String code, String msg) {
                        setWaitScreen(false);
                        SdkUtils.showToast(SdkModifyActivity.this, getString(R.string.sdk_modify_success));
                        finish();
                    }

                    @Override
                    public void fail(String code, String msg) {
                        setWaitScreen(false);
                        // Shows the server message when there is one, otherwise the bare code.
                        SdkUtils.showToast(SdkModifyActivity.this, TextUtils.isEmpty(msg) ? code : msg);
                    }

                    @Override
                    public void exception(Exception e) {
                        setWaitScreen(false);
                        SdkUtils.showToast(SdkModifyActivity.this, getString(R.string.sdk_common_net_exception));
                    }

                    @Override
                    public void oAuthFail() {
                        // The base class hides the wait screen, shows the token notice and closes
                        // the page.
                        authFailHandler();
                    }
                });
            }
        });
    }
}
