/*
 * Checks an ad request and hands it to a separate rewarded-ad activity, then finishes itself. When
 * a platform interface is set, each outcome goes through adCallback with a numeric code. onCreate
 * checks in turn: login with a role, the server-side ad switch, the ad library, the ad_unit_key
 * extra, and the key's presence in SdkGlobals.adUnits. fetchExtendValue then asks the game for an
 * extension value without waiting for it. On success, launchRewardedAd starts the ad activity by
 * class name for a result, and onActivityResult turns that result into code -1 or 0.
 */
package com.games.sdk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.games.sdk.SdkCallback;
import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.utils.AppConfig;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;

import org.json.JSONObject;

public class SdkAdActivity extends SdkBaseActivity {

    public final String TAG = SdkAdActivity.class.getName();
    String[] testDeviceIds;
    /**
     * Stays 1 only when the intent has no extras at all.
     */
    int adType = 1;
    String adUnitKey = "";
    /**
     * Two request codes mark which branch launched the ad. onActivityResult handles both the same
     * way.
     */
    static int requestCodeDefault = 1;
    static int requestCodeRewarded = 11;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checks run cheapest first, and each failure reports its own code: 1 for no login or
        // role, 6 for the server switch off, 3 for no ad library, 2 for a missing key, 4 for an
        // unconfigured unit.
        if(SdkUtils.isLoggedIn() && SdkGlobals.userInfo != null && !TextUtils.isEmpty(SdkGlobals.userInfo.roleId)) {
            if(!(SdkGlobals.configInfo != null && SdkGlobals.configInfo.getAdmob_allowed())){
                if(SdkGlobals.platformInterface != null){
                    SdkGlobals.platformInterface.adCallback(6, "SDK服务端，广告开关未开");
                }
                finish();
                return;
            }
            if(!isAdSdkAvailable()) {
                if (SdkGlobals.platformInterface != null) {
                    SdkGlobals.platformInterface.adCallback(3, "未接入广告SDK");
                }
                finish();
                return;
            }
            Bundle bundle = getIntent().getExtras();
            if(bundle != null){
                // Bundle.getInt returns 0 when ad_type is absent. A bundle without it therefore
                // goes to the default branch of launchRewardedAd, not to type 1.
                adType = bundle.getInt("ad_type");
                adUnitKey = bundle.getString("ad_unit_key", "");
                testDeviceIds = bundle.getStringArray("cp_test_device_id");
            }
            if(TextUtils.isEmpty(adUnitKey)){
                if (SdkGlobals.platformInterface != null) {
                    SdkGlobals.platformInterface.adCallback(2,"缺少必要参数：adUnitKey");
                }
                finish();
                return;
            }

            // The key must already be in adUnits. If it is not, getAdjustAdmobTokens(null) is
            // started without waiting for it, and this request ends with code 4.
            if(SdkGlobals.adUnits != null && SdkGlobals.adUnits.containsKey(adUnitKey)){
                setWaitScreen(true);
                fetchExtendValue();
            }else {
                AccountService.getInstance().getAdjustAdmobTokens(null);

                if (SdkGlobals.platformInterface != null) {
                    SdkGlobals.platformInterface.adCallback(4, "SDK服务端未配置adUnitKey或广告单元ID");
                }
                finish();

            }
        }else{
            if (SdkGlobals.platformInterface != null) {
                SdkGlobals.platformInterface.adCallback(1, "未登录或未创角");
            }
            finish();
        }
    }

    /**
     * Picks the target by adType. Type 1 shows a rewarded ad with request code 11. Type 2 sets
     * nothing. Any other value launches the same activity with is_show_ad false and request code
     * 1.
     */
    private void launchRewardedAd(String extensionValues) {
        String adUnit = "";
        String className = "";
        boolean isShowAd = true;
        int requestCode = 0;
        switch (adType) {
            case 1:
                adUnit = SdkGlobals.adUnits.get(adUnitKey);
                className= "com.games.ad.SdkRewardedActivity";
                requestCode = requestCodeRewarded;
                break;
            case 2:
                break;
            default:
                SdkUtils.logDebug(TAG, "开始获取设备ID-" + adType);

                adUnit = SdkGlobals.adUnits.get(adUnitKey);
                className= "com.games.ad.SdkRewardedActivity";
                requestCode = requestCodeDefault;
                isShowAd = false;
                break;
        }

        if(TextUtils.isEmpty(adUnit)){
            if (SdkGlobals.platformInterface != null) {
                SdkGlobals.platformInterface.adCallback(4, "SDK服务端未配置adUnitKey或广告单元ID");
            }
            finish();
            return;
        }
        if(TextUtils.isEmpty(className)){
            if (SdkGlobals.platformInterface != null) {
                SdkGlobals.platformInterface.adCallback(5, "不支持该广告类型");
            }
            finish();
            return;
        }

        // Exceptions from put are caught, so the payload is still sent with whatever fields were
        // added before the failure. channel_sub_code is always "google".
        JSONObject obj = new JSONObject();
        try {
            obj.put("package_name", AppConfig.getInstance().packageName);
            obj.put("game_code", AppConfig.getInstance().gameCode);
            obj.put("user_id", SdkGlobals.userInfo.uid);
            obj.put("user_level", SdkGlobals.userInfo.level);
            obj.put("user_role_id", SdkGlobals.userInfo.roleId);
            obj.put("user_role_name", SdkGlobals.userInfo.roleName);
            obj.put("server_id", SdkGlobals.userInfo.serverId);
            obj.put("server_type", SdkGlobals.userInfo.serverType);
            obj.put("channel_sub_code", "google");
            obj.put("ext", extensionValues);
        }catch (Exception e){
            e.printStackTrace();
        }

        // The ad activity gets the unit id, the optional test device ids, the show flag and the
        // JSON payload. player_id repeats the payload's user_id.
        Intent intent = new Intent();
        intent.putExtra("player_id", SdkGlobals.userInfo.uid);
        intent.putExtra("data", obj.toString());
        intent.setClassName(this, className);
        intent.putExtra("ad_unit_id", adUnit);
        intent.putExtra("test_device_id", testDeviceIds);
        intent.putExtra("is_show_ad", isShowAd);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Calls paymentInterface.getExtendValue("ad", key, type as a string). Without a payment
     * interface it reports code 7, and if the game reports an error it uses code 8. In each of
     * these cases the activity finishes.
     */
    private void fetchExtendValue(){
        if (SdkGlobals.paymentInterface != null) {
            SdkGlobals.paymentInterface.getExtendValue("ad", adUnitKey, adType + "", new SdkCallback() {
                @Override
                public void success(Object o) {
                    JSONObject ext = new JSONObject();
                    JSONObject gameExt = new JSONObject();
                    JSONObject sdkExt = new JSONObject();
                    try{
                        gameExt.put("ext", o);
                        ext.put("game_ext",gameExt);
                        ext.put("sdk_ext",sdkExt);
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // For example, a success value of "abc" gives
                    // {"game_ext":{"ext":"abc"},"sdk_ext":{}} as the ext field of the payload.
                    launchRewardedAd(ext.toString());
                }

                @Override
                public void error(String s) {
                    if (SdkGlobals.platformInterface != null) {
                        SdkGlobals.platformInterface.adCallback(8, "通过getExtendValue函数，获取扩展参数，函数返回失败。" + s);
                    }
                    SdkAdActivity.this.finish();
                }
            });
        } else {
            if (SdkGlobals.platformInterface != null) {
                SdkGlobals.platformInterface.adCallback(7, "请先调用SdkPlatform.setSdkPaymentInterfaceImpl接口，并实现getExtendValue函数");
            }
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result 20002 counts as a completed ad and maps to -1. Any other result, cancel
        // included, maps to 0 with the returned message if there is one.
        if (requestCode == requestCodeRewarded || requestCode == requestCodeDefault) {
            if (SdkGlobals.platformInterface != null) {
                if(resultCode == 20002){
                    SdkGlobals.platformInterface.adCallback(-1, "广告播放完成");
                } else {
                    SdkGlobals.platformInterface.adCallback(0, "广告播放失败。" + (data != null? data.getStringExtra("message"):""));
                }
            }
            finish();
        }else{
            // Results for other request codes only close the activity.
            finish();
        }

    }

    /**
     * Looks up the ad library's class by name through reflection. It returns false and logs when
     * the class cannot be loaded.
     */
    public boolean isAdSdkAvailable(){
        try {
            Class.forName("com.games.ad.SdkAdUtils");
            return true;
        } catch (ClassNotFoundException e) {
            SdkUtils.logError(TAG, "未接入AD SDK");
        }
        return false;
    }
}
