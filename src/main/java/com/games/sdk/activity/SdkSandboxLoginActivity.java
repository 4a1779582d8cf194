/*
 * Provides a sandbox account screen that switches between login (mode 1) and registration (mode 2)
 * using the same inputs. The mode and the caller type come from intent extras, and applyMode
 * rebuilds the toolbar, title, button label and fields for the current mode. Submit validates the
 * email and password, then calls AccountService. Results reach LoginCallback, which either posts
 * message codes to LoginHandler on the main thread or toasts failures that carry a code directly.
 * While a request runs, isThreadRunning blocks key presses, and a successful result reports the
 * login to the game and finishes.
 */
package com.games.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.sdk.callback.RequestCallback;
import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.base.utils.SdkUtils2;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.notchfit.NotchFit;
import com.games.sdk.base.notchfit.args.NotchScreenType;

import java.lang.ref.WeakReference;

public class SdkSandboxLoginActivity extends SdkBaseActivity {

	private EditText usernameInput;
	private EditText passwordInput;
	private TextView customerLoginView;
	private Button submitButton;
	
	/**
	 * 1 means login and 2 means registration; the submit switch and applyMode do nothing for other
	 * values.
	 */
	private int loginMode = 1;

	/**
	 * Created in onCreate on the main thread, so the messages LoginCallback posts are handled
	 * there.
	 */
	public LoginHandler handler = null;
	
	/**
	 * Set when a request starts and cleared by a result or by applyMode; onKeyDown swallows every
	 * key while it is true.
	 */
	boolean isThreadRunning = false;
	
	/**
	 * Only "auto_login", in any case, changes behaviour: the up arrow is hidden and back does not
	 * close the page in login mode.
	 */
	String fromType = "game";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdk_sandbox_login_view);

		Intent intent = getIntent();
		if (intent != null) {
			// A missing or empty extra keeps login mode.
			if(!TextUtils.isEmpty(intent.getStringExtra("action_type_sandbox"))){
				loginMode = Integer.parseInt(intent.getStringExtra("action_type_sandbox"));
			}
			
			if(!TextUtils.isEmpty(intent.getStringExtra("from_type_sandbox"))){
				fromType = intent.getStringExtra("from_type_sandbox");
			}
		}

		handler = new LoginHandler(this);
		
		initView();

		NotchFit.fitView(this, findViewById(R.id.sdk_login_login_view_sdk_sandbox_notch_content), mToolbar, NotchScreenType.FULL_SCREEN, null);
	}

	private void initView() {
		submitButton = (Button) findViewById(R.id.sdk_login_login_view_submit_sandbox);
		usernameInput = (EditText) findViewById(R.id.sdk_login_login_view_username_sandbox);
		passwordInput = (EditText) findViewById(R.id.sdk_login_login_view_password_sandbox);
		customerLoginView = (TextView) findViewById(R.id.sdk_login_customer_login_sandbox);

		customerLoginView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Empty credentials make loginAccount choose device login instead of passport
				// login.
				loginAccount("", "");
			}
		});
		
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The wait screen goes up before validation and comes down again for any rejected
				// input.
				setWaitScreen(true);

				String userName = usernameInput.getText().toString().trim();
				String userPassword = passwordInput.getText().toString().trim();

				if (!validateInput(userName, userPassword)) {
					setWaitScreen(false);
					return;
				}

				switch (loginMode) {
				case 1:
					loginAccount(userName, userPassword);
					break;
				case 2:
					registerAccount(userName, userPassword);
					break;
				default:
					break;
				}
			}

			// 验证输入框的内容
			private boolean validateInput(String userName, String userPassword) {
				if (TextUtils.isEmpty(userName)) {
					SdkUtils.showToast(SdkSandboxLoginActivity.this, "请输入正确的邮箱地址");
					return false;
				} else if (userName.length() < 6 || userName.length() > 50) {
					SdkUtils.showToast(SdkSandboxLoginActivity.this, "长度应该在6-50个字符之间");
					return false;
				} else {
					// The name must contain "@" and pass isValidEmail, and the password rules
					// apply only after that.
					if (userName.contains("@") && SdkUtils.isValidEmail(userName)) {
						if (TextUtils.isEmpty(userPassword)) {
							SdkUtils.showToast(SdkSandboxLoginActivity.this, "请输入密码");
							return false;
						} else if (userPassword.length() < 6 || userPassword.length() > 20) {
							SdkUtils.showToast(SdkSandboxLoginActivity.this, "密码在6-20个字符之间");
							return false;
						} else {
							// 检查密码中的非法字符和空格
							if (!SdkUtils.isValidPassword(userPassword) || userPassword.contains(" ")) {
								SdkUtils.showToast(SdkSandboxLoginActivity.this,
										"密码不能包含&amp;、#、空格");
								return false;
							}

							return true;
						}

					} else {
						SdkUtils.showToast(SdkSandboxLoginActivity.this, "请输入正确的邮箱地址");
						return false;
					}
				}
			}
		});

		// Applies the mode read from the intent, which also sets up the toolbar for the first
		// time.
		applyMode(loginMode);
	}

	public void applyMode(int mode) {
		switch (mode) {
		case 1:
			// Login toolbar: the left icon closes the page and the right icon switches to
			// registration.
			initializeToolbar(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					exitLoginPage();
				}
			}, R.drawable.sdk_common_head_sysback, R.drawable.sdk_history_change_user, new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							loginMode = 2;
							applyMode(loginMode);
						}
					});

				}

			});

			// When opened by auto login, the up arrow is removed so the toolbar offers no way out.
			if ("auto_login".equalsIgnoreCase(fromType)) {
				getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			}

			this.setTitle("沙箱账号登录");
			
			//当前已是设备登录时隐藏设备登录入口
			if(SdkGlobals.userInfo!=null&&SdkGlobals.userInfo.platform.equals("device")){
				customerLoginView.setVisibility(View.GONE);
			}else{
				customerLoginView.setVisibility(View.VISIBLE);
			}

			// A mode change clears both fields and the running flag, so each mode starts with an
			// empty form.
			usernameInput.setText("");
			passwordInput.setText("");

			submitButton.setText("登录");

			isThreadRunning = false;

			break;
		case 2:
			// Registration toolbar: the left icon returns to login, and there is no right icon.
			initializeToolbar(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					loginMode = 1;
					applyMode(loginMode);
				}
			}, R.drawable.sdk_common_head_sysback, 0, null);

			this.setTitle("沙箱账号注册");

			customerLoginView.setVisibility(View.GONE);

			usernameInput.setText("");
			passwordInput.setText("");

			submitButton.setText("注册");

			isThreadRunning = false;

			break;
		}
	}

	private void exitLoginPage() {
		finish();
	}

	private void handlerResultForActivity() {
		// When shouldSkipLoginResult is true the activity just finishes, with no result code and
		// no game notification.
		if (!SdkUtils.shouldSkipLoginResult()) {

			setResult(RESULT_OK);

			SdkUtils.onLoginSuccess();

			if(SdkGlobals.platformInterface!=null){
				// The login callback has set userInfo, which the game receives here.
				SdkGlobals.platformInterface.reloadGame(SdkGlobals.userInfo);
				SdkUtils2.notifyReloadGame();
			}
		}

		finish();
	}

	/*
	 * 账号登录，用户名和密码都为空时走设备登录
	 */
	private void loginAccount(String userName, String password) {
		setWaitScreen(true);

		isThreadRunning = true;

		// Passport login runs if either field has text; device login runs only when both are
		// empty, as the device-login link sends them.
		if (!TextUtils.isEmpty(userName) || !TextUtils.isEmpty(password)) {
			AccountService.getInstance().login(2, "passport", userName, password, userName, "", new LoginCallback());
		} else {
			AccountService.getInstance().login(1, "device", "", "", "", "", new LoginCallback());
		}
	}
	
	/**
	 * Shared by login and registration; loginMode later decides whether the success toast names
	 * login or registration.
	 */
	private class LoginCallback implements RequestCallback {

		@Override
		public void success(Object result, String code, String message) {
			handler.sendEmptyMessage(1);
		}

		@Override
		public void fail(String code, String message) {
			// An empty code is posted as message 3. A non-empty code is toasted here: -10101,
			// -10100 and -10105 each get their own text and other codes get the generic one.
			if (TextUtils.isEmpty(code)) {
				handler.sendEmptyMessage(3);
			} else {
				setWaitScreen(false);

				if ("-10101".equals(code)) {
					SdkUtils.showToast(SdkSandboxLoginActivity.this, "账号已存在");
				} else if ("-10100".equals(code)) {
					SdkUtils.showToast(SdkSandboxLoginActivity.this, "账号或密码错误");
				} else if ("-10105".equals(code)) {
					SdkUtils.showToast(SdkSandboxLoginActivity.this, "账号不存在");
				} else {
					SdkUtils.showToast(SdkSandboxLoginActivity.this, "发生异常，请稍后重试");
				}
				
				isThreadRunning = false;
			}
		}

		@Override
		public void exception(Exception exception) {
			handler.sendEmptyMessage(5);
		}

		@Override
		public void oAuthFail() {
			
		}
	}
	
	/*
	 * 账号注册
	 */
	private void registerAccount(String userName, String password) {
		setWaitScreen(true);

		isThreadRunning = true;

		AccountService.getInstance().registerByPassport(userName, password, new LoginCallback());
	}

	static class LoginHandler extends Handler {
		/**
		 * A weak reference lets a finished activity be collected even while messages are still
		 * queued.
		 */
		private WeakReference<SdkSandboxLoginActivity> mOuter;

		public LoginHandler(SdkSandboxLoginActivity activity) {
			mOuter = new WeakReference<SdkSandboxLoginActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			SdkSandboxLoginActivity activity = mOuter.get();
			// 页面已被回收时不再处理结果
			if (activity == null) {
				return;
			}
			String message = "";
			// Message 1 is success, 3 is a failure without a code and 5 is an exception; other
			// values are ignored.
			switch (msg.what) {
			case 1:
				activity.setWaitScreen(false);
				activity.isThreadRunning = false;
				
				if (activity.loginMode == 2) {
					message = "注册";
				} else {
					message = "登录";
				}
				
				// The toast reads SdkGlobals.userInfo.uid, so success requires userInfo to be set
				// by then.
				SdkUtils.showToast(activity,
						message+"成功\nuid:" + SdkGlobals.userInfo.uid);
				
				activity.handlerResultForActivity();
				break;
			case 3:
				activity.setWaitScreen(false);
				SdkUtils.showToast(activity, "发生异常，请稍后重试");
				activity.isThreadRunning = false;
				break;
			case 5:
				activity.setWaitScreen(false);
				SdkUtils.showToast(activity, "网络异常,请稍后重试");
				activity.isThreadRunning = false;
				break;
			}
			super.handleMessage(msg);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// 如果正在运行线程，则点击无效
		if (isThreadRunning) {
			return true;
		}

		// Back in registration returns to login. In login it closes the page, except when the page
		// was opened by auto login, where the key is consumed and nothing happens.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (loginMode == 2) {
				loginMode = 1;
				applyMode(loginMode);
				return true;
			} else if (loginMode == 1) {
				
				if ("auto_login".equalsIgnoreCase(fromType)) {
					return true;
				}
				
				exitLoginPage();
				return true;
			}
		}

		// Other keys, and back in any other mode, fall through to default handling.
		return super.onKeyDown(keyCode, event);
	}
}
