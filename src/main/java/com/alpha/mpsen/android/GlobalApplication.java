package com.alpha.mpsen.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.games.sdk.SdkApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * The game's application: the SDK's application plus the game's own store (role, device uuid,
 * account) that MainActivity reads and writes.
 */
public class GlobalApplication extends SdkApplication {
    private static final String TAG = "GlobalApplication";
    private static final String STORE = "game_store";
    private static final String KEY_UUID = "device_uuid";
    private static GlobalApplication instance;
    private static String accountId = "";
    private static String roleId = "";
    private static String serverId = "";

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        accountId = GetVal("account_id", "");
        roleId = GetVal("role_id", "");
        serverId = GetVal("server_id", "");
    }

    public static GlobalApplication GetInstance() {
        return instance;
    }

    private static SharedPreferences store() {
        return instance.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static String GetVal(String key, String defaultValue) {
        return store().getString(key, defaultValue);
    }

    public static void StoreVal(String key, String value) {
        store().edit().putString(key, value).apply();
    }

    /**
     * The game's device id: made once, kept in the store and on external storage.
     */
    public static String GetDeviceUUID() {
        String uuid = GetVal(KEY_UUID, "");
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            StoreVal(KEY_UUID, uuid);
        }
        return uuid;
    }

    /**
     * The player's ids that every BI event carries.
     */
    public static String[] GetUserData() {
        return new String[]{"account_id=" + accountId, "role_id=" + roleId, "server_id=" + serverId};
    }

    public static void OnLoadUserInfo(String role, String server) {
        roleId = role == null ? "" : role;
        serverId = server == null ? "" : server;
        StoreVal("role_id", roleId);
        StoreVal("server_id", serverId);
    }

    public static void UploadAccountId(String uid) {
        accountId = uid == null ? "" : uid;
        StoreVal("account_id", accountId);
    }

    /**
     * Keeps the device uuid on external storage (granted at start), so it survives a reinstall: a
     * uuid found there wins over the stored one, otherwise the stored one is written there.
     */
    public static void UpdateSDScardUuid() {
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), instance.getPackageName());
            File file = new File(dir, ".uuid");
            if (file.isFile()) {
                byte[] bytes = new byte[(int) file.length()];
                try (FileInputStream in = new FileInputStream(file)) {
                    int n = in.read(bytes);
                    String uuid = new String(bytes, 0, Math.max(n, 0), StandardCharsets.UTF_8).trim();
                    if (!TextUtils.isEmpty(uuid)) {
                        StoreVal(KEY_UUID, uuid);
                        return;
                    }
                }
            }
            if (dir.isDirectory() || dir.mkdirs()) {
                try (FileOutputStream out = new FileOutputStream(file)) {
                    out.write(GetDeviceUUID().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "UpdateSDScardUuid: " + e.getMessage());
        }
    }
}
