package com.games.sdk;

import com.games.sdk.vo.FBPageInfo;
import com.games.sdk.vo.UserInfo;

/**
 * Callbacks the game implements; the SDK calls them through SdkGlobals.platformInterface to report
 * results.
 */
public interface SdkPlatformInterface {
    /**
     * 账户中心及支付等回调
     *
     * @param code
     * @param message
     */
    void connectCallback(String action, int code, String message, UserInfo userInfo, String spurl);

    /**
     * 分享回调
     *
     * @param type
     * @param code
     * @param message
     */
    void shareCallback(String type ,int code, String message, String ext);

    /**
     * 通知游戏刷新
     *
     * @param userInfo
     */
    void reloadGame(UserInfo userInfo);

    /**
     * 设备token回调
     */
    void deviceTokenCallback(String status);

    /**
     *  广告接口返回
     *
     * @param resultCode
     * @param message
     */
    void adCallback(int resultCode, String message);

    /**
     * 退出应用
     */
    void quitApplication(int type, String msg);

    /**
     *
     * @param reset
     * @param type
     * @param pageInfo
     */
    void fbFriendsListCallback(int reset, int type, FBPageInfo pageInfo);


    /**
     * @param resultCode
     * @param type
     * @param requestID
     */
    void fbRequestCallback(int resultCode, int type, String requestID);

    /**
     *  提供给整合方VK好友邀请和分享结果回调
     *
     *
     * @param resultCode
     * @param data
     * @param type
     */
    void vkFriendsListCallback(int resultCode, String data, String type, String msg);
}
