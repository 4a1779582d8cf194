/*
 * Holds the SDK's static state and the helpers its other classes share. initContext keeps the
 * application context that settings, preferences and resource lookups use, with a fallback to
 * DbHelper's context. init then marks the SDK initialized, reports sdk_init, asks AccountService
 * for config, tokens and region, schedules one SyncTask on ReportManager's timer and starts push
 * registration; destroy clears the flag and cancels that task, so a later init schedules a new
 * one. Event and lifecycle hooks route to ReportManager, MDataEvent and SdkUtils2. Prices come
 * from the server in sandbox mode and from Google Play Billing otherwise.
 */
package com.games.sdk.base.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.games.sdk.RoleInfo;
import com.games.sdk.SdkCallback;
import com.games.sdk.SdkPlatform;
import com.games.sdk.SdkPlatformConstant;
import com.games.sdk.base.entity.MDataEvent;
import com.games.sdk.base.entity.PayInfoDetailSandbox;
import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.report.ReportManager;
import com.games.sdk.base.report.SyncTask;
import com.games.sdk.service.RegistrationIntentService;
import com.games.sdk.vo.ProductInfo;
import com.games.sdk.vo.UserInfo;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Static core of the SDK: init, logging, preferences, device and login state, event routing and the
 * small UI helpers the SDK's screens share.
 */
public class SdkUtils {
    private static final String TAG = "Sdk";
    private static final String PREFS = "sdk_settings";
    /**
     * Returned by getSdkVersion and shown by getSdkVersionInfo.
     */
    private static final String SDK_VERSION = "5.9.0";

    /**
     * The application context, set by initContext. While it is null, lookups fall back to
     * DbHelper's context or return their defaults.
     */
    private static Context context;
    private static boolean sandboxMode;
    private static SdkPlatformConstant.Language language;
    /**
     * Volatile because login screens and network callbacks on other threads read and write it.
     */
    private static volatile boolean loginInProgress;
    /**
     * Non-null while a sync task is scheduled; it is read and written only under the
     * SdkUtils.class lock.
     */
    private static SyncTask syncTask;
    /**
     * The time of the last resume in milliseconds; 0 means no resume is waiting to be closed by
     * trackOnPause.
     */
    private static long resumeTime;
    /**
     * Marks the floating menu button so showMenu can find and remove an earlier one.
     */
    private static final String MENU_TAG = "sdk_og_menu";

    // ---------------------------------------------------------------- init

    public static void initContext(Context ctx) {
        // Keeping the application context, not the caller's, means this static field does not hold
        // on to an activity.
        context = ctx.getApplicationContext();
        AppConfig.getInstance().load(context);
        refreshNetworkInfo(context);
    }

    /**
     * isSandbox selects the sandbox account and payment screens (the game passes its SAND_BOX
     * build flag). Sends sdk_init, fetches the server's config, tokens and region, schedules the
     * report sync and asks for the push token.
     */
    public static void init(Context ctx, Boolean isSandbox, SdkPlatformConstant.Language lang) {
        // Only the first context is kept; a later init with another context still updates the
        // sandbox flag and the language.
        if (context == null) {
            initContext(ctx);
        }
        // A null flag counts as false, so the SDK leaves sandbox mode.
        sandboxMode = Boolean.TRUE.equals(isSandbox);
        language = lang;
        setLanguage(ctx, lang);
        // lastStepTime starts at the same instant, so both start and step timings are measured
        // from this init.
        SdkGlobals.sdkStartTime = System.currentTimeMillis();
        SdkGlobals.lastStepTime = SdkGlobals.sdkStartTime;
        SdkGlobals.initialized = true;
        ReportManager.reportMData("sdk_init", null, null);
        AccountService.getInstance().fetchIpInfo();
        AccountService.getInstance().getSdkConfig(null);
        AccountService.getInstance().getAdjustAdmobTokens(null);
        // The lock and null check stop repeated inits, including initialize from the sync timer,
        // from scheduling a second task. The first sync runs one SYNC_PERIOD after scheduling and
        // then every SYNC_PERIOD.
        synchronized (SdkUtils.class) {
            if (syncTask == null) {
                syncTask = new SyncTask();
                ReportManager.timer.schedule(syncTask, TimeTasks.SYNC_PERIOD, TimeTasks.SYNC_PERIOD);
            }
        }
        // A failure to start the push service is only logged, so init still finishes.
        try {
            context.startService(new Intent(context, RegistrationIntentService.class));
        } catch (Exception e) {
            logError(TAG, "push registration not started: " + e);
        }
    }

    public static boolean isInitialized() {
        return SdkGlobals.initialized;
    }

    /**
     * Initializes again with the values of the last init (the sync timer's path).
     */
    public static void initialize() {
        // This does nothing before the first initContext. Because the task already exists, no
        // second sync is scheduled, but sdk_init is reported and the config is fetched again.
        if (context != null) {
            init(context, sandboxMode, language);
        }
    }

    public static void destroy() {
        // The flag is cleared before the task is cancelled. The field is nulled because a
        // cancelled TimerTask cannot be scheduled again, so the next init creates a new one.
        SdkGlobals.initialized = false;
        synchronized (SdkUtils.class) {
            if (syncTask != null) {
                syncTask.cancel();
                syncTask = null;
            }
        }
    }

    public static void registerReceiver(BroadcastReceiver receiver, String action, Context ctx) {
        IntentFilter filter = new IntentFilter(action);
        // From Android 13 on, registering for non-system broadcasts needs an explicit export flag;
        // this registers the receiver as exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            ctx.registerReceiver(receiver, filter);
        }
    }

    public static void unregisterReceiver(BroadcastReceiver receiver, Context ctx) {
        if (receiver == null) {
            return;
        }
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so a
        // second call is harmless.
        try {
            ctx.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    public static Context getAppContext() {
        return context;
    }

    public static void setLanguage(Context ctx, SdkPlatformConstant.Language lang) {
        language = lang;
        // AppConfig holds the language code sent with requests; the language value is kept for
        // initialize.
        AppConfig.getInstance().language = AppConfig.getInstance().getLanguageCode(lang);
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getSdkVersionInfo() {
        // Gives, for example, "SDK 5.9.0 (sandbox), server " followed by the base URL; outside
        // sandbox mode the middle part is left out.
        return "SDK " + SDK_VERSION + (sandboxMode ? " (sandbox)" : "") + ", server " + AccountService.getInstance().getBaseUrl();
    }

    public static boolean isSandboxMode() {
        return sandboxMode;
    }

    public static boolean isH5Enabled() {
        // False until a config with H5 allowed has been stored.
        return SdkGlobals.configInfo != null && SdkGlobals.configInfo.getH5_allowed();
    }

    // ---------------------------------------------------------------- settings

    /**
     * A setting: the preference of that name when the run stored one, else the string resource.
     */
    public static String getSetting(String name) {
        // Uses the SDK's context first and DbHelper's context second; with neither, every setting
        // is an empty string.
        Context ctx = context != null ? context : DbHelper.getContext();
        if (ctx == null) {
            return "";
        }
        String value = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(name, null);
        // A stored empty string counts as not stored, so the string resource is used instead.
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        // The resource is found by name at run time; an id of 0 means the app has no such string,
        // and the setting becomes "".
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        return id == 0 ? "" : ctx.getString(id);
    }

    private static SharedPreferences prefs() {
        Context ctx = context != null ? context : DbHelper.getContext();
        // Null when neither context exists; the callers treat that as nothing stored and skip
        // writes.
        return ctx == null ? null : ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, of the same type as defaultValue (Integer, Long, Boolean, Float, String).
     */
    public static Object getPreference(String key, Object defaultValue) {
        SharedPreferences sp = prefs();
        // An absent key returns the default without looking at types.
        if (sp == null || !sp.contains(key)) {
            return defaultValue;
        }
        try {
            // The type read is chosen by the default's class: getPreference("sdk_tracked_level",
            // 0) reads an int. A value stored under another type throws ClassCastException, and
            // the default is returned instead.
            if (defaultValue instanceof Integer) return sp.getInt(key, (Integer) defaultValue);
            if (defaultValue instanceof Long) return sp.getLong(key, (Long) defaultValue);
            if (defaultValue instanceof Boolean) return sp.getBoolean(key, (Boolean) defaultValue);
            if (defaultValue instanceof Float) return sp.getFloat(key, (Float) defaultValue);
            // A null default or any type not listed above reads the value as a String.
            return sp.getString(key, defaultValue == null ? null : defaultValue.toString());
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static void savePreference(String key, Object value) {
        SharedPreferences sp = prefs();
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        // A null value removes the key. Types other than the four listed are stored as their
        // toString text, so they come back only as Strings.
        if (value == null) editor.remove(key);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else editor.putString(key, value.toString());
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply();
    }

    // ---------------------------------------------------------------- logging

    /** level 1 info, 2 warning, 3 error. */
    public static void log(int level, String msg) {
        // Any level of 3 or more logs as an error; levels other than 2 and 3, including 0 and
        // negative ones, log as info.
        if (level >= 3) Log.e(TAG, msg);
        else if (level == 2) Log.w(TAG, msg);
        else Log.i(TAG, msg);
    }

    public static void log(String tag, String msg) {
        // An empty or null tag becomes "Sdk", and a null message is logged as the text "null".
        Log.i(TextUtils.isEmpty(tag) ? TAG : tag, String.valueOf(msg));
    }

    public static void logDebug(String tag, String msg) {
        Log.d(TextUtils.isEmpty(tag) ? TAG : tag, String.valueOf(msg));
    }

    public static void printInfo(String tag, String msg) {
        Log.i(TextUtils.isEmpty(tag) ? TAG : tag, String.valueOf(msg));
    }

    public static void printWarn(String tag, String msg) {
        Log.w(TextUtils.isEmpty(tag) ? TAG : tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(TextUtils.isEmpty(tag) ? TAG : tag, String.valueOf(msg));
    }

    // ---------------------------------------------------------------- device

    /**
     * A random id made on the first start and kept; the device id of reports.
     */
    public static synchronized String getUdid() {
        // Synchronized so that two threads on a first start cannot each create and save a
        // different id.
        String udid = (String) getPreference("sdk_udid", "");
        // Without any context, nothing can be read or saved, so each call returns a new random id
        // until a context exists.
        if (TextUtils.isEmpty(udid)) {
            udid = UUID.randomUUID().toString();
            savePreference("sdk_udid", udid);
        }
        return udid;
    }

    /**
     * The system's ANDROID_ID, or the udid when there is none.
     */
    public static String getDeviceId() {
        String id = null;
        if (context != null) {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        // Falls back to the udid when there is no context yet or the system returns an empty id.
        return TextUtils.isEmpty(id) ? getUdid() : id;
    }

    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing ConnectivityManager or no active network counts as offline.
        return info != null && info.isConnected();
    }

    public static void refreshNetworkInfo(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // When offline, "none" and an empty subtype are recorded, so reports never carry stale
        // network details.
        AppConfig.getInstance().netType = info == null ? "none" : info.getTypeName();
        AppConfig.getInstance().netSubtype = info == null ? "" : info.getSubtypeName();
    }

    public static boolean isAppInstalled(Context ctx, String packageName) {
        try {
            ctx.getPackageManager().getPackageInfo(packageName, 0);
            // Any installed version counts; only NameNotFoundException means not installed.
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean hasPermissions(Context ctx, String... permissions) {
        // Stops at the first permission not granted; an empty list gives true.
        for (String p : permissions) {
            if (ctx.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static int getNavigationBarHeight(Context ctx) {
        int id = ctx.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // Reads the system dimension for the bar's height, or 0 when the platform has no such
        // resource.
        return id == 0 ? 0 : ctx.getResources().getDimensionPixelSize(id);
    }

    public static boolean isRtl(Context ctx) {
        return ctx.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static int getResourceId(String type, String name) {
        Context ctx = context != null ? context : DbHelper.getContext();
        // Looks in the app's own package; the result is 0 when there is no context or no resource
        // of that name.
        return ctx == null ? 0 : getResourceId(ctx.getPackageName(), type, name);
    }

    public static int getResourceId(String packageName, String type, String name) {
        Context ctx = context != null ? context : DbHelper.getContext();
        return ctx == null ? 0 : ctx.getResources().getIdentifier(name, type, packageName);
    }

    // ---------------------------------------------------------------- login state

    public static UserInfo getUserInfo() {
        return SdkGlobals.userInfo;
    }

    public static boolean isLoggedIn() {
        // Both a uid and a token must be non-empty; a user object left after a failed login does
        // not count.
        return SdkGlobals.userInfo != null && !TextUtils.isEmpty(SdkGlobals.userInfo.uid)
                && !TextUtils.isEmpty(SdkGlobals.userInfo.token);
    }

    public static boolean isLoginInProgress() {
        return loginInProgress;
    }

    public static void setLoginInProgress(boolean inProgress) {
        loginInProgress = inProgress;
    }

    public static boolean isValidEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /** 6 to 20 characters. */
    public static boolean isValidPassword(String password) {
        // Length is counted in chars: "abc123" (6) passes, and 21 characters or null fail.
        return password != null && password.length() >= 6 && password.length() <= 20;
    }

    public static boolean isSwitchAccountDisabled() {
        // Switching is blocked only when a config exists and its switch flag is off; with no
        // config it is allowed.
        return SdkGlobals.configInfo != null && !SdkGlobals.configInfo.getSwitching_onoff_control();
    }

    /**
     * Forgets the stored account, so the next login starts anew; the game is told the user left
     * (operation 0).
     */
    public static void clearLoginState() {
        // The current user object stays in place, with operation set to 0; only the stored account
        // is dropped.
        AccountService.getInstance().forgetAccount();
        if (SdkGlobals.userInfo != null) {
            SdkGlobals.userInfo.operation = 0;
        }
    }

    public static void notifyAccountSwitched() {
        ReportManager.reportMData("sdk_switch_account", null, null);
    }

    /**
     * A login screen has nothing to hand back when no login has happened.
     */
    public static boolean shouldSkipLoginResult() {
        // True when there is no user or the user has no uid.
        return SdkGlobals.userInfo == null || TextUtils.isEmpty(SdkGlobals.userInfo.uid);
    }

    public static void onLoginSuccess() {
        ReportManager.reportMData("sdk_channel_login", null, null);
        // Step 2 of the startup funnel; step 1 is sent from trackOnCreate.
        SdkUtils2.trackStep("sdk_track_step2");
    }

    /**
     * The role the game set; kept for reports (on the user too) and across starts.
     */
    public static void saveRoleInfo(String serverId, String serverName, String serverType, String roleName,
                                    String roleId, int level, int vipLevel) {
        RoleInfo role = new RoleInfo();
        role.serverId = serverId;
        role.serverName = serverName;
        role.serverType = serverType;
        role.roleName = roleName;
        role.roleId = roleId;
        role.level = level;
        role.vipLevel = vipLevel;
        // The role is stored globally first, so a user who logs in later can receive it through
        // applyRole.
        SdkGlobals.roleInfo = role;
        // Does nothing when no user is logged in yet.
        applyRole(SdkGlobals.userInfo);
        Map<String, Object> params = new HashMap<>();
        params.put("server_id", serverId);
        params.put("role_id", roleId);
        params.put("role_name", roleName);
        params.put("level", level);
        params.put("vip_level", vipLevel);
        ReportManager.reportMData("sdk_setuserinfo", params, null);
    }

    /** Copies the last role onto a user. */
    public static void applyRole(UserInfo user) {
        RoleInfo role = SdkGlobals.roleInfo;
        // Without both a user and a stored role, the user is left unchanged.
        if (user == null || role == null) {
            return;
        }
        user.serverId = role.serverId;
        user.serverName = role.serverName;
        user.serverType = role.serverType;
        user.roleName = role.roleName;
        user.roleId = role.roleId;
        user.level = role.level;
        user.vipLevel = role.vipLevel;
    }

    // ---------------------------------------------------------------- events

    /**
     * Routes an event by type: 1 Adjust, 3 SDK log, 4 Firebase, anything else mdata.
     */
    public static void logEvent(String eventName, Map<String, Object> attributes, Map<String, Object> extra, int type) {
        // Any type without a case here, including 0, goes to mdata.
        switch (type) {
            case SdkPlatformConstant.REPORT_TYPE_ADJUST:
                ReportManager.queueAdjustEvent(eventName, 0d, null, attributes);
                break;
            case SdkPlatformConstant.REPORT_TYPE_SDK:
                // The object is created only for its constructor; no reference is kept. Null
                // attributes are written as "{}".
                new com.games.sdk.base.entity.MDataLog(eventName, attributes == null ? "{}" : new JSONObject(attributes).toString());
                break;
            case SdkPlatformConstant.REPORT_TYPE_FIREBASE:
                ReportManager.reportFirebaseEvent(eventName, attributes);
                break;
            default:
                ReportManager.reportMData(eventName, attributes, extra);
                break;
        }
    }

    public static void trackOnCreate(Activity activity) {
        SdkUtils2.trackStep("sdk_track_step1");
    }

    public static void trackOnStart(Activity activity) {
        logDebug(TAG, "trackOnStart " + activity.getClass().getSimpleName());
    }

    public static void trackOnRestart(Activity activity) {
        logDebug(TAG, "trackOnRestart " + activity.getClass().getSimpleName());
    }

    public static void trackOnResume(Activity activity) {
        // Marks the start of the play time that the next trackOnPause reports.
        resumeTime = System.currentTimeMillis();
    }

    /**
     * The time played since the last resume goes out as an endplay event.
     */
    public static void trackOnPause(Activity activity) {
        // A pause without a resume, or a second pause, sends nothing, so no endplay can carry a
        // duration from an old resume.
        if (resumeTime <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        try {
            JSONObject params = new JSONObject();
            UserInfo user = SdkGlobals.userInfo;
            // Role fields come from the logged-in user; each is "" or 0 when there is no user or
            // the field is null.
            params.put("server", user == null || user.serverId == null ? "" : user.serverId);
            params.put("account_id", user == null || user.uid == null ? "" : user.uid);
            params.put("role_id", user == null || user.roleId == null ? "" : user.roleId);
            params.put("role_name", user == null || user.roleName == null ? "" : user.roleName);
            params.put("vip_level", user == null ? 0 : user.vipLevel);
            params.put("level", user == null ? 0 : user.level);
            params.put("create_time", resumeTime);
            params.put("last_time", now);
            // Whole seconds by integer division: a resume at 1,000,000 ms and a pause at 1,065,500
            // ms give 65.
            params.put("online_time", (now - resumeTime) / 1000);
            new MDataEvent("endplay", params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared even when building the event failed, so the next pause without a resume is
        // skipped.
        resumeTime = 0;
    }

    public static void trackOnStop(Activity activity) {
        logDebug(TAG, "trackOnStop " + activity.getClass().getSimpleName());
    }

    public static void trackOnDestroy(Activity activity) {
        ReportManager.reportMData("sdk_exit", null, null);
    }

    /**
     * A purchase's revenue to Adjust (by event token) and mdata.
     */
    public static void trackRevenue(Activity activity, String eventToken, double amount, String currency,
                                    Map<String, Object> parameters) {
        // The event token takes the place of the event name in the Adjust queue.
        ReportManager.queueAdjustEvent(eventToken, amount, currency, parameters);
        Map<String, Object> params = new HashMap<>();
        if (parameters != null) params.putAll(parameters);
        // revenue and currency are written after the caller's parameters, so they replace any keys
        // of the same name.
        params.put("revenue", amount);
        params.put("currency", currency);
        ReportManager.reportMData("sdk_revenue", params, null);
    }

    public static void trackDeepLink(Activity activity, Uri uri) {
        Map<String, Object> params = new HashMap<>();
        params.put("url", uri == null ? "" : uri.toString());
        ReportManager.reportMData("sdk_deeplink", params, null);
    }

    // ---------------------------------------------------------------- payment

    /**
     * Prices of the given products keyed by product id: in sandbox mode the server's package list
     * (sandbox prices), else the store's product details.
     */
    public static void getProductData(final Context ctx, final List<String> productIds, final SdkCallback callback) {
        // Outside sandbox mode the prices come from Google Play instead of the server.
        if (!sandboxMode) {
            getStoreProductData(ctx, productIds, callback);
            return;
        }
        AccountService.getInstance().getPackageList(new com.android.sdk.callback.RequestCallback() {
            @Override
            public void success(Object data, String code, String msg) {
                Map<String, ProductInfo> result = new LinkedHashMap<>();
                // The reply's data is cast to a list of sandbox package entries.
                for (Object o : (List<?>) data) {
                    PayInfoDetailSandbox p = (PayInfoDetailSandbox) o;
                    // Prefers the store product id and falls back to the package's own id.
                    String id = !TextUtils.isEmpty(p.price_product_id) ? p.price_product_id : p.id;
                    // A null productIds list keeps every package. A later package with the same id
                    // replaces the earlier one, and the map keeps the server's order.
                    if (productIds == null || productIds.contains(id)) {
                        ProductInfo info = new ProductInfo();
                        info.setProductId(id);
                        info.setPrice(p.amount_show);
                        // sandboxMode is read again when the reply arrives, after the request was
                        // sent.
                        info.setChannel(sandboxMode ? ProductInfo.CHANNEL_TYPE_SANDBOX : ProductInfo.CHANNEL_TYPE_GOOGLE);
                        result.put(id, info);
                    }
                }
                if (callback != null) callback.success(result);
            }

            @Override
            public void fail(String code, String msg) {
                if (callback != null) callback.error(code + ":" + msg);
            }

            @Override
            public void exception(Exception e) {
                if (callback != null) callback.error(String.valueOf(e.getMessage()));
            }

            @Override
            public void oAuthFail() {
                if (callback != null) callback.error("auth failed");
            }
        });
    }

    private static void getStoreProductData(Context ctx, final List<String> productIds, final SdkCallback callback) {
        // Each call builds its own client only to read prices, so its purchase listener ignores
        // updates; Billing requires enablePendingPurchases before it builds a client.
        final BillingClient client = BillingClient.newBuilder(ctx).enablePendingPurchases()
                .setListener(new PurchasesUpdatedListener() {
                    @Override
                    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
                    }
                }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult setup) {
                // When setup fails the connection is closed, and the error is passed on as
                // "code:debugMessage".
                if (setup.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    client.endConnection();
                    if (callback != null) callback.error(setup.getResponseCode() + ":" + setup.getDebugMessage());
                    return;
                }
                SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(productIds)
                        .setType(BillingClient.SkuType.INAPP).build();
                client.querySkuDetailsAsync(params, new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult res, List<SkuDetails> list) {
                        // The client is used for a single query and is closed before the result is
                        // handled, on success or failure.
                        client.endConnection();
                        // A null list is reported as an error even when the response code is OK.
                        if (res.getResponseCode() != BillingClient.BillingResponseCode.OK || list == null) {
                            if (callback != null) callback.error(res.getResponseCode() + ":" + res.getDebugMessage());
                            return;
                        }
                        Map<String, ProductInfo> result = new LinkedHashMap<>();
                        // Products Play does not know are simply absent from the result, which is
                        // keyed by SKU in the order Play returned.
                        for (SkuDetails d : list) {
                            ProductInfo info = new ProductInfo();
                            info.setProductId(d.getSku());
                            info.setPrice(d.getPrice());
                            info.setmAmountMicros(d.getPriceAmountMicros());
                            info.setmCurrencyCode(d.getPriceCurrencyCode());
                            info.setmDescription(d.getTitle());
                            info.setProduct_type(d.getType());
                            info.setChannel(ProductInfo.CHANNEL_TYPE_GOOGLE);
                            result.put(d.getSku(), info);
                        }
                        if (callback != null) callback.success(result);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * The end of a purchase, to the game's payment callback.
     */
    public static void notifyPayResult(String productId, int resultCode, String msg) {
        // SdkUtils2 gets the channel ("sandbox" or "google") first; the game's callback follows
        // only when one is set.
        SdkUtils2.callbackPayment(sandboxMode ? "sandbox" : "google", resultCode, msg);
        if (SdkGlobals.paymentInterface != null) {
            SdkGlobals.paymentInterface.paymentCallback(productId, resultCode, msg);
        }
    }

    // ---------------------------------------------------------------- UI

    public static void showToast(final Context ctx, final String msg) {
        // A null context or empty message is ignored. Posting to the main looper lets any thread
        // call this.
        if (ctx == null || TextUtils.isEmpty(msg)) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showToastRes(Context ctx, int resId) {
        // ctx must not be null here, because the string is read before showToast checks it.
        showToast(ctx, ctx.getString(resId));
    }

    /**
     * The text of a server error code (string sdk_common_errorcode_<code>, "-" as "negative_"),
     * or the code itself.
     */
    public static void showErrorCode(Activity activity, String code) {
        // Each "-" becomes "negative_": code -1001 looks up sdk_common_errorcode_negative_1001.
        // When there is no such string, the raw code is shown.
        String name = "sdk_common_errorcode_" + (code == null ? "" : code.replace("-", "negative_"));
        int id = getResourceId("string", name);
        showToast(activity, id == 0 ? String.valueOf(code) : activity.getString(id));
    }

    public static void showConfirmDialog(Activity activity, String msg, String positive,
                                         DialogInterface.OnClickListener onPositive, String negative,
                                         DialogInterface.OnClickListener onNegative) {
        // The dialog cannot be cancelled, so the user must press a button.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(msg).setCancelable(false)
                .setPositiveButton(positive, onPositive);
        // With no negative text, only the positive button is shown.
        if (!TextUtils.isEmpty(negative)) {
            builder.setNegativeButton(negative, onNegative);
        }
        builder.show();
    }

    /**
     * The floating SDK menu: a small button on the game screen (location 1 left, otherwise right)
     * that opens the personal center.
     */
    public static void showMenu(final Activity activity, final int location, final boolean show) {
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The views are changed on the UI thread, because this method may be called from
                // elsewhere.
                ViewGroup content = (ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content);
                View old = content.findViewWithTag(MENU_TAG);
                // Any earlier button is removed first, so repeated calls never stack buttons; show
                // false only removes it.
                if (old != null) {
                    content.removeView(old);
                }
                if (!show) {
                    return;
                }
                TextView button = new TextView(activity);
                button.setTag(MENU_TAG);
                button.setText("SDK");
                // The padding is in raw pixels, not dp.
                button.setPadding(24, 24, 24, 24);
                button.setBackgroundColor(0xB0000000);
                button.setTextColor(0xFFFFFFFF);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SdkPlatform.showPersonalCenter(activity);
                    }
                });
                // Location 1 puts the button on the left and any other value on the right, centred
                // vertically in the content view.
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        (location == 1 ? Gravity.LEFT : Gravity.RIGHT) | Gravity.CENTER_VERTICAL);
                content.addView(button, lp);
            }
        });
    }
}
