/*
 * Binds the current account to an email address, a phone number or a third-party platform account,
 * chosen by the intent's platform extra. Third-party platforms launch a login activity for a
 * result, and that result is sent to AccountService. Email and phone show a form that submits a
 * verify code instead. Every AccountService answer comes back through AuthCallback as a message to
 * BindHandler on the main thread. The handler reports the bind, notifies
 * SdkGlobals.platformInterface or shows a toast, and closes the activity. When formtype is "game",
 * results go to the game through the callbacks instead of toasts.
 */
package com.games.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatButton;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.games.sdk.activity.helper.FacebookLoginHelper;
import com.games.sdk.base.notchfit.NotchFit;
import com.games.sdk.base.notchfit.args.NotchScreenType;
import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.report.ReportManager;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.base.utils.SdkUtils2;
import com.games.sdk.base.view.CleanableEditText;
import com.games.sdk.base.view.VerifyButton;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 绑定邮箱、手机号或第三方平台账号
 * <p>
 * 通过 intent 的 platform 参数指定绑定类型（email / phone / 第三方平台）
 */
public class SdkBindActivity extends SdkBaseActivity {
    public static final String TAG = "com.games.sdk.activity.SdkBindActivity";

    /**
     * Set to 3 when a third-party bind request starts from startBind.
     */
    int bindStep = 0;

    /**
     * The bind target taken from the intent. It picks the branch in onCreate, initViews and
     * submitBind, and BindHandler reports it and passes it to the connect callbacks.
     */
    String platform;

    /**
     * The last credentials sent for binding. BindHandler reports username after a successful bind;
     * for email and phone it holds the typed address or number.
     */
    String username = "";
    String password = "";
    String secret = "";
    String nickname = "";
    /**
     * Created in onCreate before any branch can post to it, because the unsupported-platform
     * branch sends a message at once.
     */
    public BindHandler handler = null;
    /**
     * "game" switches every outcome to the platformInterface/SdkUtils2 callbacks with source
     * "api"; any other value uses toasts and source "sdk".
     */
    String formType = "";

    private View phoneLayout;
    private EditText emailInput;
    private EditText phoneInput;
    private EditText verifyCodeInput;
    private TextView descriptionText;
    AppCompatButton submitButton;
    VerifyButton verifyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Each third-party platform gets its own request code, 65000 to 65004, which
        // onActivityResult uses to tell the returning login activity apart.
        super.onCreate(savedInstanceState);

        handler = new BindHandler(this);

        Intent theIntent = getIntent();
        formType = theIntent.getStringExtra("formtype");
        platform = theIntent.getStringExtra("platform");
        if ("google".equals(platform)) {
            setWaitScreen(true);
            Intent startSdkByGoogle = new Intent();
            startSdkByGoogle.setClass(this, SdkLoginByGoogle.class);
            startActivityForResult(startSdkByGoogle, 65000);
        } else if ("facebook".equals(platform)) {
            // Clears any cached Facebook session before login, so the bind uses a fresh
            // authorization.
            FacebookLoginHelper.logout();
            startActivityForResult(new Intent().setClass(this, SdkLoginByFacebook.class), 65001);
        } else if ("twitter".equals(platform)) {
            startActivityForResult(new Intent().setClass(this, SdkLoginByTwitter.class), 65002);
        } else if ("line".equals(platform)) {
            startActivityForResult(new Intent().setClass(this, SdkLoginByLine.class), 65003);
        } else if ("vk".equals(platform)) {
            startActivityForResult(new Intent().setClass(this, SdkLoginByVK.class), 65004);
        } else if ("email".equals(platform)
                || "phone".equals(platform)) {
            initViews();
        } else {

            // Unsupported platforms go through the failure path. The obj string is split on TAG
            // into code "UnKnow" and message "Don't support". That code matches no known case, so
            // the user gets the generic error toast with ".Error code:UnKnow", or a code-0
            // callback in game mode.
            Message msg = new Message();
            msg.what = 2;
            msg.arg1 = 0;
            msg.obj = "UnKnow" + TAG + "Don't support";
            handler.sendMessage(msg);
        }
        // Runs after every branch, so the wait screen is off once onCreate returns, including the
        // google branch that turned it on above.
        setWaitScreen(false);
    }

    /**
     * Builds the form for email or phone only, since onCreate calls it for just those two
     * platforms.
     */
    private void initViews() {

        setContentView(R.layout.sdk_bind_email_or_phone);

        initializeToolbar(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, R.drawable.sdk_common_head_sysback, 0, null);
        phoneLayout = (LinearLayout) findViewById(R.id.sdk_sublayout_phone);
        emailInput = findViewById(R.id.sdk_edittext_email_address);
        phoneInput = findViewById(R.id.sdk_sublayout_phone_number);
        verifyCodeInput = findViewById(R.id.sdk_edittext_verify_code);
        descriptionText = findViewById(R.id.sdk_phoneoremail_description);
        submitButton = findViewById(R.id.sdk_bind_email_or_phone_submit);
        verifyButton = findViewById(R.id.sdk_verify_code_getbtn);
        // Email mode hides the phone row and ties the verify button to the email field. Phone mode
        // does the reverse and passes the country code from the phone field.
        if ("username".equals(platform)
                || "email".equals(platform)) {
            phoneLayout.setVisibility(View.GONE);
            findViewById(R.id.sdk_verify_email_address).setVisibility(View.VISIBLE);
            descriptionText.setText(getString(R.string.sdk_bind_email_description));
            setTitle(getString(R.string.sdk_bind_email_title));
            verifyButton.setVerifySource(null, emailInput, "email", 0);
        } else if ("phone".equals(platform)) {
            findViewById(R.id.sdk_verify_email_address).setVisibility(View.GONE);
            phoneLayout.setVisibility(View.VISIBLE);
            descriptionText.setText(getString(R.string.sdk_bind_phone_description));
            setTitle(getString(R.string.sdk_bind_phone_title));
            CleanableEditText phone=((CleanableEditText) findViewById(R.id.sdk_sublayout_phone_number));
            verifyButton.setVerifySource(this, phone.getCountry_code(), R.id.sdk_sublayout_phone_number, "phone", 0);
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitBind();
            }
        });
        NotchFit.fitView(this, findViewById(R.id.sdk_phoneoremail_content), mToolbar, NotchScreenType.FULL_SCREEN, null);
    }


    /**
     * 提交绑定
     */
    private void submitBind() {
        if ("email".equals(platform)) {
            username = emailInput.getText().toString().trim();
            if (TextUtils.isEmpty(username)) {
                SdkUtils.showToast(this, getString(R.string.sdk_login_username_notice_error));
                return;
            }
        } else if ("phone".equals(platform)) {
            // phoneInput and the CleanableEditText read below are the same view, so the number and
            // its country code come from one field.
            username = phoneInput.getText().toString().trim();
            if (TextUtils.isEmpty(username)) {
                SdkUtils.showToast(this, getString(R.string.sdk_login_notice_23));
                return;
            }
        }
        String verify_code = verifyCodeInput.getText().toString().trim();
        if (TextUtils.isEmpty(verify_code)) {
            SdkUtils.showToast(this, getString(R.string.sdk_login_notice_24));
            return;
        }
        setWaitScreen(true);
        if ("email".equals(platform)) {
            AccountService.getInstance().connectPassport(username, verify_code, new AuthCallback());
        } else if ("phone".equals(platform)) {
            CleanableEditText phone=((CleanableEditText) findViewById(R.id.sdk_sublayout_phone_number));
            AccountService.getInstance().connectPhone(phone.getCountry_code(),username, verify_code, new AuthCallback());
        }
    }

    /**
     * 请求Facebook个人信息
     */
    private void requestFacebookProfile() {
        setWaitScreen(true);
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        // No current token or an empty token counts as an authorization failure
                        // and becomes message 100.
                        if (AccessToken.getCurrentAccessToken() == null || TextUtils.isEmpty(AccessToken.getCurrentAccessToken().getToken())) {
                            // Facebook 授权失败
                            setWaitScreen(false);
                            Message msg = new Message();
                            msg.what = 100;
                            msg.arg1 = 0;
                            msg.obj = "Facebook 授权失败。";
                            handler.sendMessage(msg);
                        } else {
                            // Facebook登录成功
                            String nickname = "";
                            // Takes the nickname from the Graph "name" field. If that is missing
                            // or empty it falls back to the cached Profile name, and to "" when
                            // there is no profile.
                            if (object != null && object.has("name")) {
                                nickname = object.optString("name");
                            }
                            if (TextUtils.isEmpty(nickname)) {
                                nickname = (Profile.getCurrentProfile() == null ? "" : Profile.getCurrentProfile().getName());
                            }
                            startBind("facebook", "", AccessToken.getCurrentAccessToken().getToken(), nickname);
                        }
                    }
                });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,birthday,email,first_name,middle_name,last_name");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Stores the credentials on the activity so BindHandler can report the username after success,
     * then sends the request.
     */
    private void startBind(String platformType, String username, String password, String nickname) {
        SdkUtils.log(TAG, username + " \n" + nickname);
        bindStep = 3;
        this.username = username;
        this.password = password;
        this.nickname = nickname;
        requestBind(platformType, username, password, nickname);
    }

    private void requestBind(String platformType, String username, String password, String nickname) {
        AccountService.getInstance().connectPlatform(platformType, username, password, nickname, new AuthCallback());
    }

    /**
     * Each block handles one request code. RESULT_OK continues the bind, result code 2 just closes
     * the activity, and any other result shows the auth-failure toast and closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 65000) {
            //谷歌登录
            if (resultCode == RESULT_OK) {
                String name = data.getStringExtra("name");
                String email = data.getStringExtra("email");
                String token = data.getStringExtra("token");
                if (TextUtils.isEmpty(name))
                    name = data.getStringExtra("email");
                setWaitScreen(true);
                startBind("google", email, token, name);
            } else if (resultCode == 2) {
                finish();
            } else {
                setWaitScreen(false);
                SdkUtils.showToast(this, getString(R.string.sdk_common_auth_fail));
                finish();
            }

        }
        if (requestCode == 65001) {//Facebook登录
            if (resultCode == RESULT_OK) {
                setWaitScreen(true);
                requestFacebookProfile();
            } else if (resultCode == 2) {
                finish();
            } else {//登录失败
                setWaitScreen(false);
                SdkUtils.showToast(this, getString(R.string.sdk_common_auth_fail));
                finish();
            }

        }
        // Twitter and VK also return a secret, so they use their own connect calls. Those take
        // username (the email), nickname, the token as password and the secret, in that order.
        if (requestCode == 65002) { // twitter 登录
            if (resultCode == RESULT_OK) {
                setWaitScreen(true);
                String nickname = data.getStringExtra("name");
                String username = data.getStringExtra("email");
                String password = data.getStringExtra("token");
                String secret = data.getStringExtra("secret");
                this.username = username;
                this.password = password;
                this.secret = secret;
                this.nickname = nickname;
                AccountService.getInstance().connectTwitter(username, nickname, password, secret, new AuthCallback());
            } else if (resultCode == 2) {
                finish();
            } else {//登录失败
                setWaitScreen(false);
                SdkUtils.showToast(this, getString(R.string.sdk_common_auth_fail));
                finish();
            }
        }

        if (requestCode == 65003) {//Line登录
            if (resultCode == RESULT_OK) {
                setWaitScreen(true);
                // Line gives no email, so the bind uses an empty username with the access token as
                // the password.
                String name = data.getStringExtra("display_name");
                String token = data.getStringExtra("accessToken");
                startBind("line", "", token, name);

            } else if (resultCode == 2) {
                finish();
            } else {//登录失败
                setWaitScreen(false);
                SdkUtils.showToast(this, getString(R.string.sdk_common_auth_fail));
                finish();
            }
        }

        if (requestCode == 65004) {//VK登录
            if (resultCode == RESULT_OK) {
                setWaitScreen(true);
                String nickname = data.getStringExtra("name");
                String username = data.getStringExtra("email");
                String password = data.getStringExtra("token");
                String secret = data.getStringExtra("secret");
                this.username = username;
                this.password = password;
                this.secret = secret;
                this.nickname = nickname;
                AccountService.getInstance().connectVk(username, nickname, password, secret, new AuthCallback());
            } else if (resultCode == 2) {
                finish();
            } else {//登录失败
                setWaitScreen(false);
                SdkUtils.showToast(this, getString(R.string.sdk_common_auth_fail));
                finish();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Turns AccountService outcomes into handler messages: success is 1, exception is 5 and fail
     * is 2, so all UI work happens in BindHandler on the main thread.
     */
    private class AuthCallback implements com.android.sdk.callback.RequestCallback {

        @Override
        public void success(Object obj, String code, String message) {
            // 绑定成功
            handler.sendEmptyMessage(1);
        }

        @Override
        public void exception(Exception e) {
            // 网络异常
            handler.sendEmptyMessage(5);
        }

        @Override
        public void fail(String errorCode, String msg) {
            // 绑定失败
            Message msgs = new Message();
            msgs.what = 2;
            // Packs the code and message as code + TAG + message so BindHandler can split them
            // apart. The ternary covers the whole concatenation, so an empty code sends just "0"
            // and the message is dropped. For example, ("-20", "dup") gives "-20" + TAG + "dup",
            // which splits into ["-20", "dup"].
            msgs.obj = TextUtils.isEmpty(errorCode) ? "0" : errorCode + TAG + msg;
            handler.sendMessage(msgs);
        }

        @Override
        public void oAuthFail() {
            authFailHandler();
        }
    }

    /**
     * Static, with only a weak reference to the activity, so queued messages do not keep a
     * finished activity alive. Messages that arrive after the activity is collected are ignored.
     * It is built in onCreate with the no-argument Handler constructor, so it runs on that
     * thread's looper.
     */
    static class BindHandler extends Handler {

        private WeakReference<SdkBindActivity> mOuter;

        public BindHandler(SdkBindActivity activity) {
            mOuter = new WeakReference<SdkBindActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            SdkBindActivity activity = mOuter.get();
            if (activity != null) {
                switch (msg.what) {
                    case 1: //绑定成功
                        activity.setWaitScreen(false);
                        //上报绑定信息
                        try {
                            Map<String, Object> data = new HashMap<String, Object>();
                            // The report type is "1" for email or phone binds and "3" for
                            // third-party binds.
                            data.put("type", "" + ("email".equals(activity.platform) || "phone".equals(activity.platform) ? 1 : 3));
                            data.put("username", activity.username);
                            data.put("platform", activity.platform);
                            ReportManager.reportMData("sdk_bind", data, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (SdkGlobals.platformInterface != null) {//通知
                            // The success callback passes SdkGlobals.userInfo.platform, which the
                            // connect call has set to the bound platform.
                            SdkGlobals.platformInterface.connectCallback(SdkGlobals.userInfo.platform, -1, "game".equals(activity.formType) ? "api" : "sdk", SdkGlobals.userInfo, "Bind success!");
                            // Both notifications send code -1 for success. In game mode the
                            // activity finishes here with no result set and no toast.
                            SdkUtils2.callbackConnect(SdkGlobals.userInfo.platform, -1, "game".equals(activity.formType) ? "api" : "sdk", "Bind success!");
                            if ("game".equals(activity.formType)) {
                                activity.finish();
                                return;
                            }
                        }
                        if ("email".equals(activity.platform)||"phone".equals(activity.platform)) {
                            // Only email and phone binds increase the stored SDK_USERLOGIN_COUNT,
                            // which starts from 0 when absent.
                            SdkUtils.savePreference("SDK_USERLOGIN_COUNT", ((Integer) SdkUtils.getPreference("SDK_USERLOGIN_COUNT", (Integer)0)) + 1);
                        }
                        SdkUtils.showToast(activity, activity.getString(R.string.sdk_login_result_1));
                        activity.setResult(RESULT_OK);
                        activity.finish();
                        break;
                    case 2: //绑定失败
                        activity.setWaitScreen(false);
                        //错误处理
                        String msgs[] = ((String) msg.obj).split(TAG);
                        String errorCode = "", errorMessage = "";
                        if (msgs.length >= 1) {
                            errorCode = msgs[0];
                        }
                        if (msgs.length >= 2) {
                            errorMessage = msgs[1];
                        }
                        // In game mode every failure is passed back with code 0 and
                        // "code\nmessage", skipping the per-code handling below.
                        if (SdkGlobals.platformInterface != null && "game".equals(activity.formType)) {
                            SdkGlobals.platformInterface.connectCallback(activity.platform, 0, "game".equals(activity.formType) ? "api" : "sdk", null, errorCode + "\n" + errorMessage);
                            SdkUtils2.callbackConnect(activity.platform, 0, "game".equals(activity.formType) ? "api" : "sdk", errorCode + "\n" + errorMessage);
                            activity.finish();
                            return;
                        }

                        if (!TextUtils.isEmpty(errorCode)) {
                            // These codes show the mapped error through showErrorCode and close.
                            // -13, -14, -15 and -16 open SdkWebActivity type "4", with closeType 1
                            // only for -16. The remaining codes show a toast, and every non-empty
                            // code ends in finish(). An empty code only hides the wait screen and
                            // leaves the activity open.
                            if ("-4".equals(errorCode) || "-6".equals(errorCode) || "-7".equals(errorCode) || "-70".equals(errorCode)
                                    || "-8".equals(errorCode) || "-41".equals(errorCode)) {
                                SdkUtils.showErrorCode(activity, errorCode);
                                activity.finish();
                                return;
                            } else if ("-13".equals(errorCode)) {
                                activity.startActivity(new Intent().setClass(activity, SdkWebActivity.class).putExtra("type", "4").putExtra("closeType", 0));
                            } else if ("-15".equals(errorCode) || "-14".equals(errorCode)) {
                                activity.startActivity(new Intent().setClass(activity, SdkWebActivity.class).putExtra("type", "4").putExtra("closeType", 0));
                            } else if ("-16".equals(errorCode)) {
                                activity.startActivity(new Intent().setClass(activity, SdkWebActivity.class).putExtra("type", "4").putExtra("closeType", 1));
                            } else if ("-12".equals(errorCode)) {
                                // On -12 the Facebook session is logged out before the error
                                // toast, so a retry starts a new login.
                                if ("facebook".equals(activity.platform)) {//清除fb缓存
                                    FacebookLoginHelper.logout();
                                } else if ("google".equals(activity.platform)) {
                                }
                                SdkUtils.showToast(activity, activity.getString(R.string.sdk_error_exception));
                            } else if ("-20".equals(errorCode)) {
                                SdkUtils.showToast(activity, activity.getString(R.string.sdk_bind_same_platform));
                            } else {
                                SdkUtils.showToast(activity, activity.getString(R.string.sdk_common_errorcode_negative_999) + ".Error code:" + errorCode);
                            }
                            activity.finish();
                        }
                        break;
                    case 3:
                        activity.setWaitScreen(false);
                        if ("game".equals(activity.formType) && SdkGlobals.platformInterface != null) {
                            // The code in msg.arg1 goes to platformInterface, while
                            // SdkUtils2.callbackConnect is given 0, and msg.obj is the message
                            // text.
                            SdkGlobals.platformInterface.connectCallback(activity.platform, msg.arg1, "game".equals(activity.formType) ? "api" : "sdk", null, (String) msg.obj);
                            SdkUtils2.callbackConnect(activity.platform, 0, "game".equals(activity.formType) ? "api" : "sdk", (String) msg.obj);
                        } else {
                            SdkUtils.showToast(activity, activity.getResources().getString(R.string.sdk_error_exception));
                        }
                        activity.finish();
                        break;
                    case 5: //网络异常
                        activity.setWaitScreen(false);
                        if ("game".equals(activity.formType) && SdkGlobals.platformInterface != null) {
                            // Network failures send code 0 with a fixed message in game mode;
                            // otherwise they show the auto-login exception toast. Both paths close
                            // the activity.
                            SdkGlobals.platformInterface.connectCallback(activity.platform, 0, "game".equals(activity.formType) ? "api" : "sdk", null, "网络异常");
                            SdkUtils2.callbackConnect(activity.platform, 0, "game".equals(activity.formType) ? "api" : "sdk", "网络异常");
                        } else {
                            SdkUtils.showToast(activity, activity.getResources().getString(R.string.sdk_login_notice_autologin_exception));
                        }
                        activity.finish();
                        break;
                    case 100:
                        activity.setWaitScreen(false);
                        // Sent only when the Graph request finds no usable Facebook token. In game
                        // mode the source is always "api" because this branch runs only there.
                        if ("game".equals(activity.formType) && SdkGlobals.platformInterface != null) {
                            SdkGlobals.platformInterface.connectCallback(activity.platform, 0, "api", null, "Facebook 授权失败");
                            SdkUtils2.callbackConnect(activity.platform, 0, "api", "Facebook 授权失败");
                        } else {
                            SdkUtils.showToast(activity, activity.getString(R.string.sdk_common_auth_fail));
                        }
                        activity.finish();
                }
            }

        }
    }
}
