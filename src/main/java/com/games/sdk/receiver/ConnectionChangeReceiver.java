/*
 * Handles connectivity broadcasts: once the network is available, the follow-up work runs on a new
 * background thread. That work refreshes network info, fetches IP info, retries a pending
 * auto-login and requests any missing ad attribution tokens. Each choice reads shared flags and
 * fields in SdkGlobals and SdkUtils, and a successful login is handled on the UI thread.
 */
package com.games.sdk.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.base.utils.SdkGlobals;

/**
 * 网络状态变化广播接收器
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, Intent intent) {
		// A broadcast that arrives while no network is available does nothing, so only a restored
		// connection starts the work below.
		if (!SdkUtils.isNetworkAvailable(context)) {
			return;
		}
		// 异步处理网络变化
		new Thread(new Runnable() {
			@Override
			public void run() {
				SdkUtils.refreshNetworkInfo(context);

				// 重新获取IpInfo
                AccountService.getInstance().fetchIpInfo();

				// 登陆游戏
                if (SdkGlobals.initialized && !SdkUtils.isLoginInProgress() && !SdkUtils.isLoggedIn() && SdkGlobals.pendingLoginInfo != null) {
					// Auto-login runs only when the SDK is initialized, no login is running or
					// done, and pending login info exists. An exception from the attempt is
					// logged.
					try {
						AccountService.getInstance().autoLogin(null);

						((Activity) context).runOnUiThread(new Runnable() {
							@Override
							public void run() {
								//处理登陆结果
								if (SdkUtils.isLoggedIn()) {   //登陆成功,重新加载游戏

                                    // The pending info is cleared before reloading, so a later
                                    // connectivity broadcast does not repeat the same login.
                                    SdkGlobals.pendingLoginInfo = null;

                                    SdkGlobals.platformInterface.reloadGame(SdkGlobals.userInfo);

				  				}
							}
						});
					} catch (Exception e) {
						SdkUtils.logError("ConnectionChangeReceiver", "login after the network came back failed: " + e);
					}
				}

				if (SdkGlobals.initialized) {
					// Tokens are requested when either one is null or empty, not only when both
					// are missing.
					if ((SdkGlobals.adjustToken == null || SdkGlobals.adjustToken.isEmpty()) || (SdkGlobals.admobToken == null || SdkGlobals.admobToken.isEmpty())) {
                        AccountService.getInstance().getAdjustAdmobTokens(null);
					}
				}
			}
		}).start();
	}
}
