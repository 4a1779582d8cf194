/*
 * Builds each request from a shared body with app, device and user fields, adds the call's own
 * fields, and sends it through request and execute. The server answer becomes exactly one
 * callback: success with the data, or the DataHandler's result on it, fail for a non-zero code,
 * oAuthFail for HTTP 401, and exception for anything thrown. DataHandlers run on the request
 * thread before the callback and update shared state such as SdkGlobals.userInfo,
 * SdkGlobals.configInfo and the stored account preferences. Login and register calls set the
 * login-in-progress flag before sending, and execute clears it when the request ends.
 */
package com.games.sdk.base.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.android.sdk.callback.RequestCallback;
import com.games.sdk.base.entity.MDataEvent;
import com.games.sdk.base.entity.MDataLog;
import com.games.sdk.base.entity.PayInfoDetailSandbox;
import com.games.sdk.base.entity.SdkConfigInfo;
import com.games.sdk.base.report.ReportManager;
import com.games.sdk.base.report.UrlPingTask;
import com.games.sdk.base.utils.AppConfig;
import com.games.sdk.base.utils.CryptoUtil;
import com.games.sdk.base.utils.DbHelper;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.base.utils.TimeTasks;
import com.games.sdk.vo.UserInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The Java SDK's backend calls. Each call POSTs a JSON body to {@code <sdk_server_url>/sdk/...};
 * the setting sdk_server_url is the string resource unless the preference of that name (file
 * "sdk_settings") overrides it. The server answers {"code":"0"|error code,"msg":...,"data":...};
 * HTTP 401 means the player token is no longer valid.
 * <p>
 * Called on the main thread, a request runs on a worker and its callback comes back on the main
 * thread; called on any other thread, it runs there and returns when the callback has run.
 */
public class AccountService {
    private static final String TAG = "AccountService";
    /**
     * Preference keys of the stored account: loginHandler writes them, autoLogin reads them, and
     * forgetAccount clears them.
     */
    private static final String KEY_UID = "sdk_account_uid";
    private static final String KEY_TOKEN = "sdk_account_token";
    private static final String KEY_PLATFORM = "sdk_account_platform";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Created eagerly, so every caller shares one HTTP client and one thread pool.
     */
    private static final AccountService instance = new AccountService();

    /**
     * A request that cannot connect within 15 seconds or gets no data for 20 seconds throws, and
     * the caller gets the exception callback.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS).build();
    /**
     * A cached pool runs each request made from the main thread on its own worker, reusing idle
     * threads.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Gson gson = new Gson();

    public static AccountService getInstance() {
        return instance;
    }

    public String getBaseUrl() {
        String url = SdkUtils.getSetting("sdk_server_url");
        // Trailing slashes are removed so the paths, which all start with "/", join with exactly
        // one slash; for example "host//" becomes "host".
        while (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        return url;
    }

    /** Turns the data of a success into what the callback gets. */
    private interface DataHandler {
        /**
         * Runs on the request thread only for a "0" answer; anything it throws turns the result
         * into the exception callback.
         */
        Object handle(Object data) throws Exception;
    }

    // ------------------------------------------------------------------ device, region, config

    /** The player's country and area by IP (AppConfig.countryCode / area). */
    public void fetchIpInfo() {
        // There is no callback, so the answer only updates AppConfig, and an empty or missing
        // country or area leaves the earlier value.
        request("/sdk/ipinfo", body(), new DataHandler() {
            @Override
            public Object handle(Object data) {
                JSONObject d = (JSONObject) data;
                if (!TextUtils.isEmpty(d.optString("country"))) AppConfig.getInstance().countryCode = d.optString("country");
                if (!TextUtils.isEmpty(d.optString("area"))) AppConfig.getInstance().area = d.optString("area");
                return d;
            }
        }, null);
    }

    /** Feature switches (SdkGlobals.configInfo); schedules the network ping the config asks for. */
    public void getSdkConfig(RequestCallback callback) {
        request("/sdk/config", body(), new DataHandler() {
            @Override
            public Object handle(Object data) {
                // The data is never null here, because execute turns missing data into an empty
                // object before calling a handler.
                SdkConfigInfo config = gson.fromJson(data.toString(), SdkConfigInfo.class);
                SdkGlobals.configInfo = config;
                // The ping is scheduled only when ping_control is 1 and the host list is not
                // empty; a ping_count of 0 or less is raised to 1.
                if (config.ping != null && config.ping.ping_control == 1 && config.ping.ping_domain_list != null
                        && config.ping.ping_domain_list.length > 0) {
                    ReportManager.timer.schedule(new UrlPingTask(config.ping.ping_domain_list,
                            Math.max(1, config.ping.ping_count)), TimeTasks.PING_DELAY);
                }
                return config;
            }
        }, callback);
    }

    /** Adjust app and event tokens and AdMob ad units. */
    public void getAdjustAdmobTokens(RequestCallback callback) {
        request("/sdk/tokens", body(), new DataHandler() {
            @Override
            public Object handle(Object data) {
                JSONObject d = (JSONObject) data;
                // A missing key gives an empty string, not null.
                SdkGlobals.adjustToken = d.optString("adjust_token");
                SdkGlobals.admobToken = d.optString("admob_token");
                // putAll merges the new entries over the existing ones, so keys from an earlier
                // answer that this answer lacks stay in place.
                SdkGlobals.adjustEventTokens.putAll(toMap(d.optJSONObject("adjust_events")));
                SdkGlobals.adUnits.putAll(toMap(d.optJSONObject("ad_units")));
                return d;
            }
        }, callback);
    }

    // ------------------------------------------------------------------ account

    /**
     * Logs in again with the stored account, or through the device when none is stored.
     */
    public void autoLogin(RequestCallback callback) {
        String uid = (String) SdkUtils.getPreference(KEY_UID, "");
        String token = (String) SdkUtils.getPreference(KEY_TOKEN, "");
        // Without both a stored uid and a stored token, this falls back to a device login of type
        // 1.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(token)) {
            login(1, "device", "", "", "", "", callback);
            return;
        }
        JSONObject b = body();
        put(b, "uid", uid);
        put(b, "token", token);
        // The flag is raised before sending, and execute's finally clears it for any path
        // beginning with "/sdk/login", which includes "/sdk/login/auto".
        SdkUtils.setLoginInProgress(true);
        request("/sdk/login/auto", b, loginHandler(), callback);
    }

    /**
     * loginType 1 device, 2 passport (username/password), 3 third-party platform (thirdToken).
     */
    public void login(int loginType, String platform, String username, String password, String email,
                      String thirdToken, RequestCallback callback) {
        JSONObject b = body();
        // Unused fields are still sent, with empty strings, because put turns null into "".
        put(b, "login_type", loginType);
        put(b, "platform", platform);
        put(b, "username", username);
        put(b, "password", password);
        put(b, "email", email);
        put(b, "third_token", thirdToken);
        SdkUtils.setLoginInProgress(true);
        request("/sdk/login", b, loginHandler(), callback);
    }

    /** Creates a passport (email) account and logs in with it. */
    public void registerByPassport(String username, String password, RequestCallback callback) {
        JSONObject b = body();
        put(b, "username", username);
        put(b, "password", password);
        SdkUtils.setLoginInProgress(true);
        request("/sdk/register", b, loginHandler(), callback);
    }

    /** A new player token for the logged-in user. */
    public void refreshPlayerToken(RequestCallback callback) {
        // With no logged-in user this returns at once and the callback is never called.
        if (!SdkUtils.isLoggedIn()) {
            return;
        }
        request("/sdk/token/refresh", body(), new DataHandler() {
            @Override
            public Object handle(Object data) {
                String token = ((JSONObject) data).optString("token");
                // The new token replaces the current one in memory and in the stored account only
                // when the answer has a non-empty token.
                if (SdkGlobals.userInfo != null && !TextUtils.isEmpty(token)) {
                    SdkGlobals.userInfo.token = token;
                    SdkUtils.savePreference(KEY_TOKEN, token);
                }
                return token;
            }
        }, callback);
    }

    /** Sends a verification code to an email ("email") or phone ("phone", target "+cc phone"). */
    public void sendVerifyCode(String type, String target, RequestCallback callback) {
        JSONObject b = body();
        put(b, "type", type);
        put(b, "target", target);
        // With no handler, success receives the raw data object.
        request("/sdk/verify/send", b, null, callback);
    }

    public void connectPassport(String email, String code, RequestCallback callback) {
        JSONObject b = body();
        put(b, "platform", "email");
        put(b, "username", email);
        put(b, "code", code);
        // On success connectHandler records "email" as the current user's platform.
        request("/sdk/connect", b, connectHandler("email"), callback);
    }

    public void connectPhone(String countryCode, String phone, String code, RequestCallback callback) {
        JSONObject b = body();
        put(b, "platform", "phone");
        put(b, "country_code", countryCode);
        put(b, "username", phone);
        put(b, "code", code);
        request("/sdk/connect", b, connectHandler("phone"), callback);
    }

    public void connectPlatform(String platform, String username, String token, String nickname, RequestCallback callback) {
        JSONObject b = body();
        put(b, "platform", platform);
        put(b, "username", username);
        put(b, "third_token", token);
        put(b, "nickname", nickname);
        request("/sdk/connect", b, connectHandler(platform), callback);
    }

    public void connectTwitter(String username, String nickname, String token, String secret, RequestCallback callback) {
        // Twitter and VK binds differ only in the platform name; both send a token and a secret.
        connectWithSecret("twitter", username, nickname, token, secret, callback);
    }

    public void connectVk(String username, String nickname, String token, String secret, RequestCallback callback) {
        connectWithSecret("vk", username, nickname, token, secret, callback);
    }

    private void connectWithSecret(String platform, String username, String nickname, String token, String secret,
                                   RequestCallback callback) {
        JSONObject b = body();
        put(b, "platform", platform);
        put(b, "username", username);
        put(b, "nickname", nickname);
        put(b, "third_token", token);
        put(b, "third_secret", secret);
        request("/sdk/connect", b, connectHandler(platform), callback);
    }

    /** Whether customer service has answered the user (userInfo.hasNewReply). */
    public void getNewReplyStatus(RequestCallback callback) {
        request("/sdk/reply/status", body(), new DataHandler() {
            @Override
            public Object handle(Object data) {
                // A missing flag reads as false.
                boolean hasNew = ((JSONObject) data).optBoolean("has_new_reply");
                if (SdkGlobals.userInfo != null) SdkGlobals.userInfo.hasNewReply = hasNew;
                return hasNew;
            }
        }, callback);
    }

    /** Confirms a PC login QR code for the logged-in user. */
    public void uploadQrUserInfo(String scanResult, String extra, RequestCallback callback) {
        JSONObject b = body();
        put(b, "scan", scanResult);
        put(b, "extra", extra);
        put(b, "game_app_id", SdkGlobals.gameAppId);
        request("/sdk/qr/login", b, null, callback);
    }

    /** Forgets the stored account (the next autoLogin starts with the device). */
    public void forgetAccount() {
        SdkUtils.savePreference(KEY_UID, null);
        SdkUtils.savePreference(KEY_TOKEN, null);
        SdkUtils.savePreference(KEY_PLATFORM, null);
    }

    // ------------------------------------------------------------------ sandbox payment

    /** The products on sale: success data is a List of PayInfoDetailSandbox. */
    public void getPackageList(RequestCallback callback) {
        request("/sdk/packages", body(), new DataHandler() {
            @Override
            public Object handle(Object data) {
                // The data is expected to be a JSON array of products; a null parse result becomes
                // an empty list, so success never gets null.
                List<PayInfoDetailSandbox> list = gson.fromJson(data.toString(),
                        new TypeToken<List<PayInfoDetailSandbox>>() {}.getType());
                return list == null ? new ArrayList<PayInfoDetailSandbox>() : list;
            }
        }, callback);
    }

    /** Places and pays a sandbox order; ext is the game's extension value. */
    public void rechargeProduct(String productId, String ext, RequestCallback callback) {
        JSONObject b = body();
        put(b, "product_id", productId);
        put(b, "ext", ext);
        request("/sdk/recharge", b, null, callback);
    }

    // ------------------------------------------------------------------ store payment, account screens

    /** Places a store order: data {"pay_info": PayInfoDetail, "order": PlacedOrderInfo} (JSON). */
    public void placeOrder(String productId, String amount, String currency, int coins, String ext,
                           RequestCallback callback) {
        JSONObject b = body();
        put(b, "product_id", productId);
        put(b, "amount", amount);
        put(b, "currency", currency);
        put(b, "coins", coins);
        put(b, "ext", ext);
        // Success receives the raw JSON data, which SdkPayCheck parses into PayInfoDetail and
        // PlacedOrderInfo.
        request("/sdk/order/place", b, null, callback);
    }

    /**
     * Fields shared by the verify, subscription, log and pending reports; the original JSON and
     * signature let the server check the purchase.
     */
    private JSONObject purchaseBody(com.android.billingclient.api.Purchase purchase) {
        JSONObject b = body();
        put(b, "order_id", purchase.getOrderId());
        put(b, "product_id", purchase.getSku());
        put(b, "purchase_token", purchase.getPurchaseToken());
        put(b, "purchase_state", purchase.getPurchaseState());
        put(b, "purchase_data", purchase.getOriginalJson());
        put(b, "signature", purchase.getSignature());
        return b;
    }

    /** The server's result code of a verification, as a numeric string. */
    private DataHandler resultCodeHandler() {
        return new DataHandler() {
            @Override
            public Object handle(Object data) {
                // A missing result code comes back as an empty string.
                return ((JSONObject) data).optString("result_code");
            }
        };
    }

    /**
     * Verifies and delivers a Google Play purchase; reportType 2 a purchase just made, 3 one left
     * over. Success data: the result code (1000000 delivered ...).
     */
    public void verifyGoogleNotification(com.android.billingclient.api.Purchase purchase, String payload, String spliter,
                                         int reportType, RequestCallback callback) {
        JSONObject b = purchaseBody(purchase);
        put(b, "payload", payload);
        put(b, "spliter", spliter);
        put(b, "report_type", reportType);
        // Success data is the result-code string from resultCodeHandler, not the whole answer.
        request("/sdk/google/verify", b, resultCodeHandler(), callback);
    }

    /** Verifies a Google Play subscription; success data: the result code. */
    public void verifySubscription(com.android.billingclient.api.Purchase purchase, int reportType, RequestCallback callback) {
        JSONObject b = purchaseBody(purchase);
        put(b, "report_type", reportType);
        request("/sdk/google/subscription", b, resultCodeHandler(), callback);
    }

    /** Records a purchase that cannot be verified normally, with the local error code. */
    public void reportPurchaseLog(com.android.billingclient.api.Purchase purchase, int errorCode, RequestCallback callback) {
        JSONObject b = purchaseBody(purchase);
        put(b, "error_code", errorCode);
        request("/sdk/google/log", b, null, callback);
    }

    /** Records a pending purchase (reportType "12" the current one, "13" an old one). */
    public void reportPurchasePayload(com.android.billingclient.api.Purchase purchase, String payload, String reportType) {
        // Unlike the other reports, reportType is a string here, and no callback is given, so the
        // outcome is not seen.
        JSONObject b = purchaseBody(purchase);
        put(b, "payload", payload);
        put(b, "report_type", reportType);
        request("/sdk/google/pending", b, null, null);
    }

    /** Reports a store purchase by its id (ONE store screen); reportType 2 new, 3 left over. */
    public void reportOrder(String purchaseId, int reportType, RequestCallback callback) {
        JSONObject b = body();
        put(b, "purchase_id", purchaseId);
        put(b, "report_type", reportType);
        // Success receives the raw data.
        request("/sdk/order/report", b, null, callback);
    }

    /** Changes the passport account's password. */
    public void modifyPassword(String oldPassword, String newPassword, RequestCallback callback) {
        JSONObject b = body();
        put(b, "old_password", oldPassword);
        put(b, "new_password", newPassword);
        request("/sdk/password/modify", b, null, callback);
    }

    /** The user's payments: success data is a PayHistory. */
    public void getPayHistory(RequestCallback callback) {
        request("/sdk/pay/history", body(), new DataHandler() {
            @Override
            public Object handle(Object data) {
                return gson.fromJson(data.toString(), com.games.sdk.base.entity.PayHistory.class);
            }
        }, callback);
    }

    // ------------------------------------------------------------------ reports

    /**
     * Sends an mdata event; its database row goes once the server has it, else it waits for the
     * next sync.
     */
    public void reportMdata(final MDataEvent event) {
        // The event id is sent too, so the database row can be found by it once the answer comes
        // back.
        JSONObject b = body();
        put(b, "event_id", event.eventId);
        put(b, "event", event.eventName);
        put(b, "content", event.content);
        request("/sdk/mdata", b, null, new ReportCallback() {
            @Override
            public void success(Object data, String code, String msg) {
                // The row is deleted only after the server accepts it with code "0".
                MDataEvent.deleteById(String.valueOf(event.eventId));
            }

            @Override
            void failed() {
                // A non-zero code, an exception and a 401 all mark the row "retry" and leave it in
                // place.
                MDataEvent.updateExtra1ById(event.eventId, "retry");
            }
        });
    }

    /** Sends a sandbox API log row; the row goes once the server has it. */
    public void reportLogForSandbox(final MDataLog log) {
        JSONObject b = body();
        put(b, "event", log.eventName);
        put(b, "content", log.content);
        request("/sdk/log", b, null, new ReportCallback() {
            @Override
            public void success(Object data, String code, String msg) {
                // The log row is deleted through MDataEvent.deleteById by its eventId.
                MDataEvent.deleteById(String.valueOf(log.eventId));
            }

            @Override
            void failed() {
            }
        });
    }

    /** A sandbox API call record (method and its parameters as JSON). */
    public void reportInfo(String method, String json) {
        JSONObject b = body();
        put(b, "method", method);
        put(b, "params", json);
        // Fire and forget: no handler and no callback.
        request("/sdk/apilog", b, null, null);
    }

    /** Subscribes the device's push token; remembered so an unchanged token is not sent again. */
    public void subscribeFirebase(final String pushToken, RequestCallback callback) {
        JSONObject b = body();
        put(b, "push_token", pushToken);
        request("/sdk/push/subscribe", b, new DataHandler() {
            @Override
            public Object handle(Object data) {
                // The app context is preferred and the database helper's context is the fallback;
                // with neither, nothing is saved.
                Context ctx = SdkUtils.getAppContext() != null ? SdkUtils.getAppContext() : DbHelper.getContext();
                if (ctx != null) {
                    // The saved value is the digest of SDK version plus app id, followed by the
                    // raw push token, and it is written only after the server accepts the
                    // subscription.
                    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("endpointarn_firebase",
                            CryptoUtil.digest(SdkUtils.getSdkVersion() + AppConfig.getInstance().appId) + pushToken).apply();
                }
                return data;
            }
        }, callback);
    }

    /**
     * Routes fail, exception and oAuthFail into a single failed(), so report calls handle one
     * failure path.
     */
    private abstract static class ReportCallback implements RequestCallback {
        abstract void failed();

        @Override
        public void fail(String code, String msg) {
            failed();
        }

        @Override
        public void exception(Exception e) {
            failed();
        }

        @Override
        public void oAuthFail() {
            failed();
        }
    }

    // ------------------------------------------------------------------ plumbing

    private DataHandler loginHandler() {
        return new DataHandler() {
            @Override
            public Object handle(Object data) {
                JSONObject d = (JSONObject) data;
                UserInfo previous = SdkGlobals.userInfo;
                UserInfo user = new UserInfo();
                user.uid = d.optString("uid");
                user.token = d.optString("token");
                user.platform = d.optString("platform");
                // The uuid falls back to the uid when the answer has none.
                user.uuid = d.optString("uuid", user.uid);
                user.securityKey = d.optString("security_key");
                user.epinInfo = d.optString("epin_info");
                user.hasNewReply = d.optBoolean("has_new_reply");
                // A switch means a previous user with a non-empty uid and a different new uid; for
                // example "a" then "b" gives operation 2. No previous user, or the same uid again,
                // gives 1 and runs applyRole.
                boolean switched = previous != null && !TextUtils.isEmpty(previous.uid) && !previous.uid.equals(user.uid);
                user.operation = switched ? 2 : 1;
                if (!switched) {
                    SdkUtils.applyRole(user);
                }
                // The new user replaces the global before being stored, so later requests' bodies
                // and headers use its uid and token.
                SdkGlobals.userInfo = user;
                SdkUtils.savePreference(KEY_UID, user.uid);
                SdkUtils.savePreference(KEY_TOKEN, user.token);
                SdkUtils.savePreference(KEY_PLATFORM, user.platform);
                return user;
            }
        };
    }

    private DataHandler connectHandler(final String platform) {
        return new DataHandler() {
            @Override
            public Object handle(Object data) {
                // The platform is recorded only in memory; the stored account platform is not
                // changed.
                if (SdkGlobals.userInfo != null) {
                    SdkGlobals.userInfo.platform = platform;
                }
                return data;
            }
        };
    }

    /**
     * Fields sent on every call; the uid, token, server and role are added only while a user is
     * logged in.
     */
    private JSONObject body() {
        JSONObject b = new JSONObject();
        AppConfig config = AppConfig.getInstance();
        put(b, "app_id", config.appId);
        put(b, "game_code", config.gameCode);
        put(b, "package", config.packageName);
        put(b, "sdk_version", SdkUtils.getSdkVersion());
        put(b, "lang", config.language);
        put(b, "udid", SdkUtils.getUdid());
        put(b, "device_id", SdkUtils.getDeviceId());
        put(b, "sandbox", SdkUtils.isSandboxMode());
        UserInfo user = SdkGlobals.userInfo;
        if (user != null) {
            put(b, "uid", user.uid);
            put(b, "token", user.token);
            put(b, "server_id", user.serverId);
            put(b, "role_id", user.roleId);
        }
        return b;
    }

    private static void put(JSONObject b, String key, Object value) {
        try {
            // Null becomes an empty string, so a key is always present in the body.
            b.put(key, value == null ? "" : value);
        } catch (Exception e) {
            // keys are fixed strings
        }
    }

    private static Map<String, String> toMap(JSONObject o) {
        // A LinkedHashMap keeps the server's key order; a null object gives an empty map.
        Map<String, String> map = new LinkedHashMap<>();
        if (o != null) {
            for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                String k = it.next();
                map.put(k, o.optString(k));
            }
        }
        return map;
    }

    private void request(final String path, final JSONObject body, final DataHandler handler, final RequestCallback callback) {
        // Requests made on the main thread run on a worker and post the callback back to the main
        // thread; requests from other threads block and call back on the same thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            final Handler main = new Handler(Looper.getMainLooper());
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    execute(path, body, handler, callback, main);
                }
            });
        } else {
            execute(path, body, handler, callback, null);
        }
    }

    private void execute(String path, JSONObject body, DataHandler handler, final RequestCallback callback, Handler main) {
        final String url = getBaseUrl() + path;
        Runnable result;
        try {
            Request.Builder rb = new Request.Builder().url(url).post(RequestBody.create(JSON, body.toString()));
            UserInfo user = SdkGlobals.userInfo;
            if (user != null && !TextUtils.isEmpty(user.token)) {
                // The token goes both in this header and in the body from body().
                rb.header("Authorization", "Bearer " + user.token);
            }
            // Try-with-resources closes the response on every path, including the thrown HTTP
            // error.
            try (Response response = client.newCall(rb.build()).execute()) {
                String text = response.body() == null ? "" : response.body().string();
                // A 401 gives oAuthFail whatever the body contains.
                if (response.code() == 401) {
                    result = new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null) callback.oAuthFail();
                        }
                    };
                } else if (!response.isSuccessful()) {
                    // Any other non-2xx status becomes an IOException, which the catch turns into
                    // the exception callback.
                    throw new IOException("HTTP " + response.code() + " for " + url);
                } else {
                    // A body that is not a JSON object throws here and also ends in the exception
                    // callback.
                    JSONObject json = new JSONObject(text);
                    final String code = json.optString("code");
                    final String msg = json.optString("msg");
                    if ("0".equals(code)) {
                        Object data = json.opt("data");
                        // Missing data or a JSON null becomes an empty object, so handlers and
                        // callbacks never receive null data.
                        if (data == null || data == JSONObject.NULL) data = new JSONObject();
                        // The handler runs before the result is posted, so shared state is already
                        // updated when the callback runs.
                        final Object value = handler == null ? data : handler.handle(data);
                        result = new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) callback.success(value, code, msg);
                            }
                        };
                    } else {
                        // Any code other than "0", including a missing one read as "", goes to
                        // fail with the server's code and message.
                        result = new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) callback.fail(code, msg);
                            }
                        };
                    }
                }
            }
        } catch (final Exception e) {
            SdkUtils.logError(TAG, path + ": " + e);
            result = new Runnable() {
                @Override
                public void run() {
                    if (callback != null) callback.exception(e);
                }
            };
        } finally {
            // Clearing the flag in finally means it drops on success, failure and exception alike.
            if (path.startsWith("/sdk/login") || path.equals("/sdk/register")) {
                SdkUtils.setLoginInProgress(false);
            }
        }
        // main is set only for requests made on the main thread, so other threads get the callback
        // before request returns.
        if (main != null) {
            main.post(result);
        } else {
            result.run();
        }
    }
}
