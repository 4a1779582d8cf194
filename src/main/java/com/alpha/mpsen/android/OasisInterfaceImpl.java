/*
 * Relays the SDK's platform callbacks to MainActivity. setActivity must run first, because every
 * forwarding callback does nothing while activity is null. Connect, share, reload and quit results
 * are passed on; device token, ad and friends-list results are only logged.
 */
package com.alpha.mpsen.android;

import android.util.Log;

import com.games.sdk.SdkPlatformInterface;
import com.games.sdk.vo.FBPageInfo;
import com.games.sdk.vo.UserInfo;

/**
 * The game's answer to the SDK's callbacks: login, share and bind results go to MainActivity and
 * from there to Unity.
 */
public class OasisInterfaceImpl implements SdkPlatformInterface {
    private static final String TAG = "OasisInterfaceImpl";
    /**
     * Null until setActivity is called; nothing in this class clears it again.
     */
    private MainActivity activity;

    public void setActivity(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * code -1 is success; message says where the bind started ("api" when the game asked for it),
     * spurl carries the text.
     */
    @Override
    public void connectCallback(String action, int code, String message, UserInfo userInfo, String spurl) {
        Log.w(TAG, "connectCallback " + action + " " + code + " " + spurl);
        if (activity != null) {
            // Passes a success flag, the spurl text and whether the game requested the bind.
            // Example: code -1 with message "api" gives (true, spurl, true).
            activity.OnConnectAccount(code == -1, spurl, "api".equals(message));
        }
    }

    @Override
    public void shareCallback(String type, int code, String message, String ext) {
        Log.w(TAG, "shareCallback " + type + " " + code);
        if (activity != null) {
            // On success the text is "". On failure ext is used unless it is null or empty, in
            // which case message is used. Example: code 2, ext "", message "timeout" gives (false,
            // "timeout").
            activity.onShare(code == -1, code == -1 ? "" : (ext == null || ext.isEmpty() ? message : ext));
        }
    }

    @Override
    public void reloadGame(UserInfo userInfo) {
        if (activity != null && userInfo != null) {
            // The second flag is true only when the user's operation is 1. A null userInfo is
            // ignored.
            activity.loginCallBack(userInfo, userInfo.operation == 1);
        }
    }

    @Override
    public void deviceTokenCallback(String status) {
        Log.w(TAG, "deviceTokenCallback " + status);
    }

    @Override
    public void adCallback(int resultCode, String message) {
        Log.w(TAG, "adCallback " + resultCode + " " + message);
    }

    @Override
    public void quitApplication(int type, String msg) {
        Log.w(TAG, "quitApplication " + type + " " + msg);
        if (activity != null) {
            // The activity check only tests whether the game is up; the dialog itself is shown
            // through a static call.
            MainActivity.showExitDialog();
        }
    }

    @Override
    public void fbFriendsListCallback(int reset, int type, FBPageInfo pageInfo) {
        // A null pageInfo is logged as "[]".
        Log.w(TAG, "fbFriendsListCallback " + reset + " " + type + " " + (pageInfo == null ? "[]" : pageInfo.data));
    }

    @Override
    public void fbRequestCallback(int resultCode, int type, String requestID) {
        Log.w(TAG, "fbRequestCallback " + resultCode + " " + type + " " + requestID);
    }

    @Override
    public void vkFriendsListCallback(int resultCode, String data, String type, String msg) {
        Log.w(TAG, "vkFriendsListCallback " + resultCode + " " + type + " " + data + " " + msg);
    }
}
