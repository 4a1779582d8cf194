/*
 * Collects a login and ends it in one of the AccountService calls, all of which share the
 * LoginCallback inner class. submit checks the email and password locally before any server call.
 * Third-party sign-ins run as separate activities started for result with codes 65000 to 65004,
 * and onActivityResult turns the extras they return into a platform login. A successful login
 * closes the page with RESULT_OK after telling the game to reload, while a failure keeps the page
 * open and shows a toast.
 */
package com.games.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.sdk.callback.RequestCallback;
import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.base.utils.SdkUtils2;

/**
 * The login screen: email and password (log in or register), the device ("guest") login, and the
 * third-party sign-ins; LINE and VK only when the game turned their login style on
 * (SdkPlatform.openLoginStyleForLine / ForVK). uitype "9" is the switch-account mode. A login
 * ends in the game's reloadGame with the new user.
 */
public class SdkLoginActivity extends SdkBaseActivity {

    public static final String TAG = "SdkLoginActivity";

    /**
     * The five codes must stay consecutive from REQUEST_GOOGLE to REQUEST_VK, because
     * onActivityResult keeps only codes in that range.
     */
    static final int REQUEST_GOOGLE = 65000;
    static final int REQUEST_FACEBOOK = 65001;
    static final int REQUEST_TWITTER = 65002;
    static final int REQUEST_LINE = 65003;
    static final int REQUEST_VK = 65004;

    String uiType = "";
    EditText usernameInput;
    EditText passwordInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_login);
        // Null when the caller passes no uitype; the "9".equals check below handles that.
        uiType = getIntent().getStringExtra("uitype");
        initializeToolbar(R.drawable.sdk_common_head_sysback, 0, null);
        setTitle(getString("9".equals(uiType) ? R.string.sdk_head_title_changeuser : R.string.sdk_login_title));

        usernameInput = (EditText) findViewById(R.id.sdk_login_username);
        passwordInput = (EditText) findViewById(R.id.sdk_login_password);

        findViewById(R.id.sdk_login_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(false);
            }
        });
        findViewById(R.id.sdk_login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(true);
            }
        });
        findViewById(R.id.sdk_login_device).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWaitScreen(true);
                // The numeric first argument and the platform name go to AccountService as they
                // stand, and the device login sends empty account fields.
                AccountService.getInstance().login(1, "device", "", "", "", "", new LoginCallback());
            }
        });
        platformButton(R.id.sdk_login_google, SdkLoginByGoogle.class, REQUEST_GOOGLE, true);
        platformButton(R.id.sdk_login_facebook, SdkLoginByFacebook.class, REQUEST_FACEBOOK, true);
        platformButton(R.id.sdk_login_twitter, SdkLoginByTwitter.class, REQUEST_TWITTER, true);
        // The LINE and VK buttons are hidden unless the stored preference is true; a missing
        // preference reads as false.
        platformButton(R.id.sdk_login_line, SdkLoginByLine.class, REQUEST_LINE,
                (Boolean) SdkUtils.getPreference("isShowLine", false));
        platformButton(R.id.sdk_login_vk, SdkLoginByVK.class, REQUEST_VK,
                (Boolean) SdkUtils.getPreference("isShowVK", false));
    }

    /**
     * Sets the button's visibility and, whether it is shown or not, a click listener that starts
     * the sign-in activity with its request code.
     */
    private void platformButton(int id, final Class<?> signIn, final int requestCode, boolean shown) {
        View button = findViewById(id);
        button.setVisibility(shown ? View.VISIBLE : View.GONE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(SdkLoginActivity.this, signIn), requestCode);
            }
        });
    }

    private void submit(boolean register) {
        String userName = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString().trim();
        // Both fields are trimmed before checking, and the email is checked first, so only one
        // toast shows.
        if (!SdkUtils.isValidEmail(userName)) {
            SdkUtils.showToast(this, getString(R.string.sdk_login_username_notice_error));
            return;
        }
        if (!SdkUtils.isValidPassword(password)) {
            SdkUtils.showToast(this, getString(R.string.sdk_login_password_hint));
            return;
        }
        setWaitScreen(true);
        if (register) {
            AccountService.getInstance().registerByPassport(userName, password, new LoginCallback());
        } else {
            // The email is passed both as the username and in a later argument, together with an
            // empty token.
            AccountService.getInstance().login(2, "passport", userName, password, userName, "", new LoginCallback());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from any other request are ignored.
        if (requestCode < REQUEST_GOOGLE || requestCode > REQUEST_VK) {
            return;
        }
        // 2 is the sign-in activities' user-cancelled result: the page stays open and shows no
        // message.
        if (resultCode == 2) {
            return;
        }
        // This reads as resultCode not OK, or no data for a platform other than Facebook.
        // SdkLoginByFacebook returns RESULT_OK with no intent, so only Facebook may come back
        // without data.
        if (resultCode != RESULT_OK || data == null && requestCode != REQUEST_FACEBOOK) {
            SdkUtils.showToast(this, getString(R.string.sdk_common_auth_fail));
            return;
        }
        if (data == null) data = new Intent();  // Facebook's sign-in hands its token on through AccessToken
        String platform;
        // Each platform's "email" extra becomes the username. When a sign-in gives none (LINE
        // returns only display_name and accessToken), the null becomes "" below.
        String username = data.getStringExtra("email");
        String token = data.getStringExtra("token");
        switch (requestCode) {
            case REQUEST_GOOGLE:
                platform = "google";
                break;
            case REQUEST_FACEBOOK:
                platform = "facebook";
                token = com.facebook.AccessToken.getCurrentAccessToken() == null ? ""
                        : com.facebook.AccessToken.getCurrentAccessToken().getToken();
                break;
            case REQUEST_TWITTER:
                platform = "twitter";
                break;
            case REQUEST_LINE:
                platform = "line";
                // LINE returns its token under "accessToken", not "token".
                token = data.getStringExtra("accessToken");
                break;
            default:
                // Given the range check above, only REQUEST_VK can reach default.
                platform = "vk";
                break;
        }
        setWaitScreen(true);
        AccountService.getInstance().login(3, platform, username == null ? "" : username, "",
                username == null ? "" : username, token == null ? "" : token, new LoginCallback());
    }

    /**
     * Runs from LoginCallback.success. It hides the wait screen, sets RESULT_OK for the caller and
     * lets SdkUtils record the login. Then, when the game registered a platformInterface, it asks
     * the game to reload with SdkGlobals.userInfo.
     */
    private void onLoggedIn() {
        setWaitScreen(false);
        SdkUtils.showToast(this, getString(R.string.sdk_login_result_3));
        setResult(RESULT_OK);
        SdkUtils.onLoginSuccess();
        if (SdkGlobals.platformInterface != null) {
            SdkGlobals.platformInterface.reloadGame(SdkGlobals.userInfo);
            SdkUtils2.notifyReloadGame();
        }
        finish();
    }

    private class LoginCallback implements RequestCallback {
        @Override
        public void success(Object data, String code, String msg) {
            onLoggedIn();
        }

        @Override
        public void fail(String code, String msg) {
            setWaitScreen(false);
            // Example: an empty msg with code "500" shows the generic error text followed by
            // ".Error code:500".
            SdkUtils.showToast(SdkLoginActivity.this, TextUtils.isEmpty(msg)
                    ? getString(R.string.sdk_common_errorcode_negative_999) + ".Error code:" + code : msg);
        }

        @Override
        public void exception(Exception e) {
            setWaitScreen(false);
            SdkUtils.showToast(SdkLoginActivity.this, getString(R.string.sdk_login_notice_autologin_exception));
        }

        @Override
        public void oAuthFail() {
            // A refused token closes the page through the base class, which also hides the wait
            // screen.
            authFailHandler();
        }
    }
}
