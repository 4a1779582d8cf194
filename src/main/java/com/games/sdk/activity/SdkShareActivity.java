/*
 * Shares to Facebook: onCreate reads the action, an optional image path and a link from the
 * intent, falling back to a string resource for the link, registers the share result callback, and
 * posts message 1 after 300 ms. ShareHandler then runs loginAndShare, which shares at once if the
 * user is logged in or logs in through FacebookLoginHelper and shares from LoginCallback.
 * startShare picks photo sharing when an image path is present, otherwise link sharing. Share and
 * login outcomes are reported to the game through notifyShareResult before the activity closes.
 */
package com.games.sdk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.games.sdk.activity.helper.FacebookLoginHelper;
import com.games.sdk.base.report.ReportManager;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.base.utils.SdkUtils2;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SdkShareActivity extends SdkBaseActivity {

	ShareHandler handler;
	ShareDialog shareDialog;
	private FacebookLoginHelper loginHelper;
	Bitmap bitmap;
	String imagePath;
	int action = 0;
	String link = "";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdk_share);
		handler = new ShareHandler(this);
		loginHelper = new FacebookLoginHelper(this);
		Intent intent = getIntent();
		if (intent != null) {
			action = intent.getIntExtra("action", 0);
			if (intent.getExtras() != null && intent.getExtras().get("bitmaps") != null) {
				// The "bitmaps" extra holds a file path string, not a Bitmap; the cast fails on
				// any other type.
				imagePath = (String) intent.getExtras().get("bitmaps");
			}
			link = intent.getStringExtra("link");
			if(TextUtils.isEmpty(link)) {
				// The default link is looked up by resource name through SdkUtils.getResourceId.
				link = getString(SdkUtils.getResourceId("string", "facebook_sharing_url"));
			}
		}

		shareDialog = new ShareDialog(SdkShareActivity.this);
		// The callback is registered on the callback manager that FacebookLoginHelper exposes, and
		// onActivityResult forwards results to the login helper.
		shareDialog.registerCallback(FacebookLoginHelper.getCallbackManager(), new FacebookCallback() {
			@Override
			public void onSuccess(Object o) {
				handleResult((Sharer.Result) o);
			}

			public void handleResult(Sharer.Result shareResult) {
				// A null result is reported with code 2 and a note that the share may still have
				// gone through.
				if (shareResult == null) {
					notifyShareResult(2, "", "分享可能成功了，但FB返回结果是null");
					close();
					return;
				}
				String postId = shareResult.getPostId();
				SdkUtils.logDebug("SdkShareActivity", "---------onSuccess()；postid=" + postId);
				// Success carries the post ID to the game with code -1 and triggers the share
				// report.
				notifyShareResult(-1, postId, "分享成功");
				reportShareEvent(postId);
				close();
			}

			@Override
			public void onCancel() {
				SdkUtils.logDebug("SdkShareActivity", "---------onCancel()");
				notifyShareResult(2, "", "用户取消操作");
				close();
			}

			@Override
			public void onError(FacebookException error) {
				SdkUtils.logDebug("SdkShareActivity", "----------" + error.getMessage());
				notifyShareResult(0, "", "分享失败\n" + error.getMessage());
				close();
			}
		});
		// Login and share start 300 ms later through message 1; onDestroy removes that message so
		// it cannot fire after destruction.
		handler.sendEmptyMessageDelayed(1, 300);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (loginHelper != null) {
			loginHelper.onActivityResult(requestCode, resultCode, data);
		}
	};

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Drops a pending start message so loginAndShare never runs on a destroyed activity.
		handler.removeMessages(1);
		loginHelper = null;
		// Only sharePhoto sets bitmap, so this frees the decoded image when one was shared.
		if (bitmap != null) {
			bitmap.recycle();
		}
		super.onDestroy();
	}

	public void shareLink() {
		ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
		// With an empty link the content is built without a URL.
		if (!TextUtils.isEmpty(link)) {
			builder.setContentUrl(Uri.parse(link));
		}
		ShareLinkContent content = builder.build();
		// AUTOMATIC mode is used when the dialog can show link content; otherwise FEED mode is
		// forced.
		if (ShareDialog.canShow(ShareLinkContent.class)) {
			shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
		} else {
			shareDialog.show(content, ShareDialog.Mode.FEED);
		}
	}

	public static class ShareHandler extends Handler {
		private WeakReference<SdkShareActivity> mOuter;
		public ShareHandler(SdkShareActivity activty) {
			mOuter = new WeakReference<SdkShareActivity>(activty);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SdkShareActivity activty = mOuter.get();
			if (activty != null) {
				switch (msg.what) {
				case 1:
					activty.loginAndShare();
					break;
				case 2:
					activty.close();
					break;
				}
			}
		}
	};

	private class LoginCallback implements FacebookLoginHelper.FacebookLoginListener {
		/**
		 * Held weakly; the callbacks call get() and use the result directly.
		 */
		private WeakReference<SdkShareActivity> mOuter;

		@Override
		public void onSuccess(LoginResult loginResult) {
			// A successful login continues straight into the share.
			mOuter.get().startShare();
		}

		LoginCallback(SdkShareActivity activity) {
			mOuter = new WeakReference<SdkShareActivity>(activity);
		}

		@Override
		public void onCancel() {
			SdkUtils.logDebug("SdkShareActivity", "============FB login onCancel()");
			notifyShareResult(2, "", "用户取消登录操作，不能分享");
			mOuter.get().close();
		}

		@Override
		public void onError(FacebookException exception) {
			SdkUtils.logDebug("SdkShareActivity", exception.getMessage() + "============FB login onError()");
			notifyShareResult(0, "", "用户登录失败，不能分享");
			mOuter.get().close();
		}
	}

	private void loginAndShare() {
		if (loginHelper == null) {
			loginHelper = new FacebookLoginHelper(SdkShareActivity.this);
        }

        // A new listener is set on each call so the login result always reaches this activity.
        loginHelper.setLoginListener(new LoginCallback(this));
		if (loginHelper.isLoggedIn(this)) {
			startShare();
		} else {
			loginHelper.login(this);
		}
	}

	private void startShare() {
		setWaitScreen(true);
		// A missing or empty path means a link share; anything else is treated as an image path.
		if (imagePath == null || imagePath.isEmpty()) {
			shareLink();
		} else {
			sharePhoto();
		}
	}

	private void sharePhoto() {
		if (imagePath == null || imagePath.isEmpty()) {
			SdkUtils.logError("SdkShareActivity", "Don't image , don't share");
			notifyShareResult(0, "", "图片地址不能为空");
			close();
			return;
		}
		// Photo sharing needs the Facebook app package; without it the user sees a toast and the
		// game gets code 0.
		if (!SdkUtils.isAppInstalled(SdkShareActivity.this, "com.facebook.katana")) {
			SdkUtils.logDebug("SDK", "没有安装FB，无法分享图片");
			SdkUtils.showToastRes(SdkShareActivity.this, R.string.sdk_share_notapp);
			notifyShareResult(0, "", "分享图片必须安装FB客户端");
			close();
			return;
		}

		// The path is cut from its first "/", so "file:/sdcard/a.png" becomes "/sdcard/a.png"; a
		// path with no slash is used whole.
		int colonIndex = imagePath.indexOf("/");
		if (colonIndex < 0) {
			colonIndex = 0;
		}
		bitmap = BitmapFactory.decodeFile(imagePath.substring(colonIndex));
SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).setUserGenerated(true).build();
		SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
		// If the dialog cannot show photo content, the same failure as a missing app is reported.
		if (ShareDialog.canShow(SharePhotoContent.class)) {
			shareDialog.show(content);
		} else {
			SdkUtils.logError("SdkShareActivity", "没有安装FB，无法分享图片");
			notifyShareResult(0, "", "分享图片必须安装FB客户端");
			close();
		}
	}

	private void close() {
		setWaitScreen(false);
		finish();
	}

	private void reportShareEvent(String postId) {
		// Reporting errors are caught and printed so they cannot break the share flow.
		try {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("share_channal", "facebook");
			ReportManager.reportMData("sdk_share", map, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@SuppressWarnings("deprecation")
	private void notifyShareResult(int errorCode, String userId_postId, String desc) {
		// Without a registered platform interface neither callback runs and only an error is
		// logged.
		if (SdkGlobals.platformInterface != null) {
			SdkGlobals.platformInterface.shareCallback("facebook", errorCode, userId_postId, desc);
			// action 0 is passed on as 2 and any other action as 1.
			SdkUtils2.callbackFbShare(action == 0 ? 2 : 1, errorCode, userId_postId);
		} else {
			SdkUtils.logError("SdkShareActivity", "SdkPlatformInterface 未初始化，无法回调shareCallback。");
		}
	}

}
