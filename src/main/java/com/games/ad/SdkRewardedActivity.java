/*
 * Loads one rewarded ad in its own activity and reports the outcome to whoever started it through
 * the activity result. onCreate reads the unit ID, player ID, custom data, test device IDs and
 * show flag from the intent. createAndLoadRewardedAd then requests the ad with a
 * RewardedLoadCallback, and show plays it with a RewardedShowCallback. Every outcome goes through
 * setResultInfo, which sets a SdkAdUtils code as the result code with a "message" extra and
 * finishes the activity. isOpened separates a back press before the ad appears from one after it.
 */
package com.games.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions;

import java.util.concurrent.atomic.AtomicBoolean;

public class SdkRewardedActivity extends Activity {

    /**
     * 广告对象
     */
    RewardedAd rewardedAd;
    /**
     * 广告id
     */
    String ad_unit_id;
    /**
     * 用来给回调方准备好的玩家方id
     */
    String player_id;
    /**
     * 用来给回调方准备好的额外参数
     */
    String data;

    /**
     * 测试设备id
     */
    String[] testDeviceId;

    /**
     * 是否展示广告
     */
    boolean isShowAd = true;

    /**
     * 广告是否展示出来
     */
    AtomicBoolean isOpened = new AtomicBoolean(false);

    final String TAG = "Sdk-Ad-Rewarded";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            player_id = extras.getString("player_id", "");
            data = extras.getString("data", "");
            ad_unit_id = extras.getString("ad_unit_id", "");
            testDeviceId = extras.getStringArray("test_device_id");
            // When there are no extras, every field keeps its default, so ad_unit_id stays null
            // and the check below finishes with ERROR_NO_UNIT_ID.
            isShowAd = extras.getBoolean("is_show_ad", true);
        }
        if (TextUtils.isEmpty(ad_unit_id)) {
            setResultInfo(SdkAdUtils.ERROR_NO_UNIT_ID, SdkAdUtils.getLocalErrorMessage(
                    SdkAdUtils.ERROR_NO_UNIT_ID));
            // Returning here keeps the ad from being built with an empty unit ID after finish has
            // been requested.
            return;
        }
        createAndLoadRewardedAd();
    }

    /**
     * 创建并加载激励广告
     */
    private void createAndLoadRewardedAd() {
        rewardedAd = new RewardedAd(this, ad_unit_id);
        RewardedLoadCallback adLoadCallback = new RewardedLoadCallback(this);

        ServerSideVerificationOptions.Builder option = new ServerSideVerificationOptions
                .Builder();
        if (player_id != null && !TextUtils.isEmpty(player_id)) {
            option.setUserId(player_id);
        }
        if (data != null && !TextUtils.isEmpty(data)) {
            option.setCustomData(data);
        }
        rewardedAd.setServerSideVerificationOptions(option.build());

        AdRequest.Builder builder = new AdRequest.Builder();
        if (testDeviceId != null && testDeviceId.length > 0) {
            for (String id : testDeviceId) {
                // The first check guards against the null that trim would throw on. Blank IDs such
                // as "  " are skipped, and non-blank IDs are added untrimmed.
                if (!TextUtils.isEmpty(id) && !TextUtils.isEmpty(id.trim())) {
                    builder.addTestDevice(id);
                    Log.d(TAG, "已添加测试设备 :" + id);
                }
            }
        }

        AdRequest adRequest = builder.build();
        Log.d(TAG, "adRequest.isTestDevice :" + adRequest.isTestDevice(this));

        rewardedAd.loadAd(adRequest, adLoadCallback);
    }

    /**
     * 展示广告
     */
    final void show() {
        // When is_show_ad is false, the loaded ad is never shown; the caller instead gets
        // ERROR_AD_GET_DEVICE_ID and its instructions for finding the test device ID in the log.
        if (!isShowAd) {
            setResultInfo(SdkAdUtils.ERROR_AD_GET_DEVICE_ID, SdkAdUtils.getLocalErrorMessage(
                    SdkAdUtils.ERROR_AD_GET_DEVICE_ID));
            return;
        }
        if (rewardedAd != null && rewardedAd.isLoaded()) {
            RewardedShowCallback callback = new RewardedShowCallback(this);
            rewardedAd.show(this, callback);
        } else {
            Log.d(TAG, "The rewarded ad wasn't loaded yet.");
            setResultInfo(SdkAdUtils.ERROR_AD_NOT_READY, SdkAdUtils.getLocalErrorMessage(SdkAdUtils
                    .ERROR_AD_NOT_READY));
        }
    }

    /**
     * 回调信息
     */
    final void setResultInfo(int code, String msg) {
        Intent data = new Intent();
        data.putExtra("message", msg);
        // The SdkAdUtils code itself becomes the result code, so the starting activity reads it in
        // onActivityResult rather than RESULT_OK.
        setResult(code, data);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int resultCode = SdkAdUtils.ERROR_AD_CANCEL;
            // Before the ad opens, a back press counts as a cancel; once isOpened is true, it
            // counts as the user closing the ad.
            if (isOpened.get()) {
                resultCode = SdkAdUtils.ERROR_AD_CLOSE;
            }
            setResultInfo(resultCode, SdkAdUtils.getLocalErrorMessage(resultCode));
        }
        return super.onKeyDown(keyCode, event);
    }
}
