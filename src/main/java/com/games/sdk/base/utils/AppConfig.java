package com.games.sdk.base.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import com.games.sdk.SdkPlatformConstant;

import java.util.Locale;

/**
 * App, device and region values the SDK sends with its requests and reports. The app's ids come
 * from string resources (res/values/sdk_trackinfo.xml); device values from the system.
 */
public class AppConfig {
    private static final AppConfig instance = new AppConfig();

    public String appId = "";
    public String mDataAppId = "";
    public String gameCode = "";
    public String publicKey = "";
    public String packageName = "";
    public String versionName = "";
    public String gameVersion = "";
    public String manufacturer = Build.MANUFACTURER;
    public String phoneBrand = Build.BRAND;
    public String phoneModel = Build.MODEL;
    public int screenWidth;
    public int screenHeight;
    public String netType = "";
    public String netSubtype = "";
    /** The SDK's language code, e.g. "en", "zh-TW". */
    public String language = "";
    public String area = "";
    public String countryCode = "";
    public String defaultCountryCode = Locale.getDefault().getCountry();
    public String referrer = "";

    public static AppConfig getInstance() {
        return instance;
    }

    /**
     * Reads the app's values once the SDK has a context.
     */
    void load(Context context) {
        packageName = context.getPackageName();
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = pi.versionName == null ? "" : pi.versionName;
            gameVersion = versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        appId = readString(context, "sdk_app_id");
        mDataAppId = readString(context, "sdk_mdata_app_id");
        gameCode = readString(context, "sdk_game_code");
        publicKey = readString(context, "sdk_public_key");
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        referrer = (String) SdkUtils.getPreference("sdk_referrer", "");
    }

    private static String readString(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? "" : context.getString(id);
    }

    /**
     * Install referrer from the Play store broadcast (TrackReceiver); kept across starts.
     */
    public void setReferrer(String referrer) {
        this.referrer = referrer;
        SdkUtils.savePreference("sdk_referrer", referrer);
    }

    /**
     * The language code of an SDK language, e.g. ZH_TW gives "zh-TW"; DEFAULT gives the system
     * language.
     */
    public String getLanguageCode(SdkPlatformConstant.Language language) {
        if (language == null || language == SdkPlatformConstant.Language.DEFAULT) {
            return Locale.getDefault().getLanguage();
        }
        if (language == SdkPlatformConstant.Language.ZH_TW) {
            return "zh-TW";
        }
        return language.name().toLowerCase(Locale.ROOT);
    }
}
