/*
 * Handles the install-referrer broadcast by first passing it to Adjust's own receiver, then
 * URL-decoding the referrer extra as UTF-8 and storing it in AppConfig.
 */
package com.games.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.adjust.sdk.AdjustReferrerReceiver;
import com.games.sdk.base.utils.AppConfig;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * 自定义接受install_referrer广播
 */
public class TrackReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// do onReceive logic for AdjustReferrerReceiver
		AdjustReferrerReceiver adjustReferrerReceiver = new AdjustReferrerReceiver();
		adjustReferrerReceiver.onReceive(context, intent);

		// do onReceive logic for my app
		String rawReferrerString = intent.getStringExtra("referrer");
		if (rawReferrerString == null) {
			return;
		}

		// If decoding throws, the stored value stays "malformed", so something is still saved; a
		// missing extra returns earlier and stores nothing.
		String referrer = "malformed";
		try {
			referrer = URLDecoder.decode(rawReferrerString, "UTF-8");
		} catch (UnsupportedEncodingException | IllegalArgumentException ex) { }
		AppConfig.getInstance().setReferrer(referrer);
	}
}
