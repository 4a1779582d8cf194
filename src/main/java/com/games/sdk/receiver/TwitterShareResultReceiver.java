/*
 * Turns Twitter composer result broadcasts into user feedback and game callbacks. Each of the
 * success, failure and cancel actions logs, shows a toast and, when a platform interface is set,
 * calls shareCallback for "twitter" with a status code. Any other action is ignored.
 */
package com.games.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.games.sdk.activity.R;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.base.utils.SdkGlobals;

/**
 * Twitter广播接收器, 接受分享broadcast
 */
public class TwitterShareResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // 分享成功
        if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS".equals(intent.getAction())) {
            // success
             Long tweetId = intent.getExtras().getLong("EXTRA_TWEET_ID");
            SdkUtils.log("", "Receiver twitter share success " + tweetId);
            SdkUtils.showToast(context, context.getString(R.string.sdk_share_success));

            if (SdkGlobals.platformInterface != null) {
                // Success reports code -1 with the tweet id as text, so an id of 123 becomes
                // "123"; failure uses 0 and cancel uses 4, each with an empty id and a message.
                SdkGlobals.platformInterface.shareCallback("twitter", -1, tweetId+"", "");
            }
        } else if ("com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE".equals(intent.getAction())) {
            SdkUtils.log("", "Receiver twitter share failure");
            // failure
            Intent retryIntent = (Intent) intent.getExtras().getParcelable("EXTRA_RETRY_INTENT");
            SdkUtils.showToast(context, context.getString(R.string.sdk_share_fail));
            if (SdkGlobals.platformInterface != null) {
                SdkGlobals.platformInterface.shareCallback("twitter", 0, "", "分享失败");
            }
        } else if("com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL".equals(intent.getAction())) {
            SdkUtils.log("", "Receiver twitter share cancel");
            // cancel uploading
            SdkUtils.showToast(context, context.getString(R.string.sdk_share_cancled));
            if (SdkGlobals.platformInterface != null) {
                SdkGlobals.platformInterface.shareCallback("twitter", 4, "", "用户取消操作");
            }
        }
    }
}
