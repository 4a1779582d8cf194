/*
 * Shows a full-screen BridgeWebView page and exposes two JsBridge handlers to its scripts.
 * onCreate builds the web view, places it in the sdk_forum_webview container and calls
 * WebPageLauncher.launch, whose PaddingInfo callback sets left or right padding on that container.
 * getPlayerToken answers with the global user's token only when the current page has the same
 * origin as the first page started, and closeWebView finishes the activity. Page file-chooser
 * requests open a system image chooser, and onActivityResult hands the chosen Uri back to the
 * waiting callback.
 */
package com.games.sdk.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.games.sdk.core.display.WebPageLauncher;
import com.games.sdk.core.display.model.PaddingInfo;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.core.util.SystemBarHelper;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.BridgeWebViewClient;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

/**
 * 游戏论坛页面
 */
@SuppressLint("SetJavaScriptEnabled")
public class SdkBaseWebViewActivity extends SdkBaseActivity {
	public final String TAG = SdkBaseWebViewActivity.class.getName();

	ProgressBar progressBar;
	BridgeWebView webView;

	/**
	 * fileCallback is answered by the request code 1 branch and fileCallbackArray by request code
	 * 2; each is cleared after use so it is answered only once.
	 */
	public ValueCallback<Uri> fileCallback;
	public ValueCallback<Uri[]> fileCallbackArray;

	// The origin of the first page this screen loaded: only its pages get the player token
	String homeOrigin;

	/**
	 * 初始化WebVIew
	 */
	private void initWebView() {
		// 隐藏最小化按钮
		findViewById(R.id.sdk_forum_mini).setVisibility(View.GONE);

		// Built in code and added to the layout container by onCreate.
		webView = new BridgeWebView(this);

		webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		WebSettings webSettings = webView.getSettings();

		webSettings.setJavaScriptEnabled(true);

		// 支持js打开新的窗口
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);

		webView.setDefaultHandler(new DefaultHandler());

		// BridgeClient wraps the bridge's client so the registered handlers keep working;
		// ChromeClient drives the progress bar and file chooser.
		webView.setWebViewClient(new BridgeClient(webView));
		webView.setWebChromeClient(new ChromeClient());

		// 获取玩家Token
		webView.registerHandler("getPlayerToken", (String data, CallBackFunction function) -> onGetPlayerToken(data, function));

		// 关闭webview
		webView.registerHandler("closeWebView", (String data, CallBackFunction function) -> onCloseWebView(data, function));
	}

	/**
	 * 打开图片选择器
	 *
	 * @param uploadMsgs
	 */
	private void openFileChooser(ValueCallback<Uri[]> uploadMsgs) {
		// Kept until onActivityResult sees request code 2.
		this.fileCallbackArray = uploadMsgs;

		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");

		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra(Intent.EXTRA_INTENT, i);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Test Image Chooser");

		startActivityForResult(chooserIntent, 2);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// 处理图片选择器回调
		if (requestCode == 1) {
			if (null == this.fileCallback) return;
			// A cancel or missing data passes null to the callback.
			Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();

			if (result == null) {
				fileCallback.onReceiveValue(null);
			} else {
				// 通过查询取得文件路径
				String path;
				// The picked content Uri is resolved to a file path through the media DATA column,
				// and that path is handed to the page.
				String[] img = { MediaStore.Images.Media.DATA };

				Cursor cursor = getContentResolver().query(result, img, null, null, null);
				if (cursor != null) {
					cursor.moveToFirst();

					int idx = cursor.getColumnIndex(img[0]);
					path = cursor.getString(idx);
					cursor.close();

					fileCallback.onReceiveValue(Uri.parse(path));
				}
			}

			this.fileCallback = null;
		} else if (requestCode == 2) {
			// The callback is answered even on cancel, with null results, because the WebView does
			// not offer another chooser while one is still pending.
			if (null == this.fileCallbackArray) return;

			Uri[] results = null;

			// Check that the response is a good one
			if (resultCode == Activity.RESULT_OK) {
				if (data != null) {
					String dataString = data.getDataString();
					if (dataString != null) {
						results = new Uri[] { Uri.parse(dataString) };
					}
				}
			}

			this.fileCallbackArray.onReceiveValue(results);
			this.fileCallbackArray = null;
		}
	}

	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.sdk_forum);

		new SystemBarHelper().apply(this);

		progressBar = findViewById(R.id.sdk_forum_progressbar);

		initWebView();

		((ViewGroup) findViewById(R.id.sdk_forum_webview)).removeAllViews();
		((ViewGroup) findViewById(R.id.sdk_forum_webview)).addView(webView);

		// 根据回调的边距信息调整网页区域
		WebPageLauncher.launch(this, null, (PaddingInfo info) -> applySidePadding(info));
	}

	@Override
	protected void onDestroy() {
		// 释放资源
		if (webView != null) {
			// The view is detached from its parent before destroy.
			webView.clearHistory();

			((ViewGroup) webView.getParent()).removeView(webView);
			webView.destroy();
			webView = null;
		}

		super.onDestroy();
	}

	/**
	 * 按键响应，按返回键时关闭页面
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returns true for every key, so key events are consumed, and Back closes the page instead
		// of going back in web history.
		super.onKeyDown(keyCode, event);

		switch (keyCode) { // 返回键
			case KeyEvent.KEYCODE_BACK:
				closePage();

				break;

			default:
				break;
		}

		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * WebChromeClient主要是用来支持需要辅助后退，前进，标题，进度条等更绚丽功能的后台进程。
	 */
	class ChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			progressBar.setProgress(newProgress);
			super.onProgressChanged(view, newProgress);
		}

		@Override
		public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
			SdkBaseWebViewActivity.this.openFileChooser(filePathCallback);
			return true;
		}
	}

	/**
	 * WebClient主要给WebVew设置一些公共信息,或者管理WebView的事件，如加载页面提示信息错误等
	 */
	class BridgeClient extends BridgeWebViewClient {
		BridgeClient(BridgeWebView webView) {
			super(webView);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);

			setWaitScreen(false);
			progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);

			if (homeOrigin == null) {
				homeOrigin = origin(url);
			}

			progressBar.setVisibility(View.VISIBLE);
			progressBar.setProgress(0);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			SdkUtils.log(TAG, errorCode + description);

			super.onReceivedError(view, errorCode, description, failingUrl);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * Only the chosen side's padding is replaced and the other sides keep their values; disabled
	 * info leaves the padding unchanged.
	 */
	private void applySidePadding(PaddingInfo info) {
		ViewGroup viewRoot = (ViewGroup) findViewById(R.id.sdk_forum_webview);

		if (info.isEnabled()) {
			if (info.getSide() == PaddingInfo.Side.LEFT) {
				viewRoot.setPadding(info.getPadding(), viewRoot.getPaddingTop(), viewRoot.getPaddingRight(), viewRoot.getPaddingBottom());
			} else if (info.getSide() == PaddingInfo.Side.RIGHT) {
				viewRoot.setPadding(viewRoot.getPaddingLeft(), viewRoot.getPaddingTop(), info.getPadding(), viewRoot.getPaddingBottom());
			}
		}
	}

	/**
	 * 获取Token
	 *
	 * @param data
	 * @param function
	 */
	private void onGetPlayerToken(String data, CallBackFunction function) {
		SdkUtils.printInfo(TAG, "JS请求getPlayerToken：------" + data);

		// The token is returned only when user info exists and the current page's origin equals
		// homeOrigin; otherwise the page gets an empty string.
		if (SdkGlobals.userInfo != null && homeOrigin != null && homeOrigin.equals(origin(webView.getUrl()))) {
			function.onCallBack(SdkGlobals.userInfo.token);
		} else {
			function.onCallBack("");
		}
	}

	private static String origin(String url) {
		Uri uri = Uri.parse(url == null ? "" : url);
		return uri.getScheme() + "://" + uri.getAuthority();
	}

	/**
	 * 关闭WebView
	 *
	 * @param data
	 * @param function
	 */
	private void onCloseWebView(String data, CallBackFunction function) {
		SdkUtils.printInfo(TAG, "JS请求closeWebView：------" + data);

		// 关闭页面
		closePage();
	}

	/**
	 * 关闭论坛界面
	 */
	private void closePage() {
		// Both the Back key and the closeWebView handler end here.
		finish();
	}

}
