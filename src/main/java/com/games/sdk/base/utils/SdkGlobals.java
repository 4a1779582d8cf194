package com.games.sdk.base.utils;

import android.content.pm.ActivityInfo;

import com.games.sdk.RoleInfo;
import com.games.sdk.SdkPaymentInterface;
import com.games.sdk.SdkPlatformInterface;
import com.games.sdk.base.entity.SdkConfigInfo;
import com.games.sdk.vo.UserInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Process-wide state of the SDK, shared by SdkPlatform, the screens, reports and receivers.
 */
public class SdkGlobals {
    /** The game's callbacks (SdkPlatform.setSdkPlatformInterfaceImpl). */
    public static SdkPlatformInterface platformInterface;
    /** The game's payment callbacks (SdkPlatform.setSdkPaymentInterfaceImpl). */
    public static SdkPaymentInterface paymentInterface;
    /** The game activity's orientation, kept for the SDK's own screens. */
    public static int requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    /** The logged-in user, null before the first login; carries the role for reports. */
    public static UserInfo userInfo;
    /** The last role the game set. */
    public static RoleInfo roleInfo;
    /** An account whose login waits for the network (ConnectionChangeReceiver logs it in). */
    public static UserInfo pendingLoginInfo;

    public static volatile boolean initialized;
    public static long sdkStartTime;
    public static long lastStepTime;

    /** Feature switches from the server's config. */
    public static SdkConfigInfo configInfo = new SdkConfigInfo();
    public static String adjustToken;
    public static String admobToken;
    /** Adjust event name to Adjust event token. */
    public static Map<String, String> adjustEventTokens = new ConcurrentHashMap<>();
    /** Ad unit key (the game's name) to AdMob ad unit id. */
    public static Map<String, String> adUnits = new ConcurrentHashMap<>();

    /** Parameters the game sets (setSceneParam); sent as session_properties with every mdata event. */
    public static Map<String, Object> sceneParams = new HashMap<>();

    /** QR login: the app id/token the game passed (initQRCodeScan) and the extra sent with a scan. */
    public static String gameAppId;
    public static String qrExtraInfo;
    /** The session of the last Twitter sign-in (the share screen's tweet composer). */
    public static com.twitter.sdk.android.core.TwitterSession twitterSession;
}
