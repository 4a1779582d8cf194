/*
 * Sets up the app process. On creation it starts the Facebook and Twitter SDKs, calls
 * SdkUtils2.initVK and DbHelper.init, builds an Adjust configuration from optional string
 * resources, registers an activity lifecycle callback and passes itself to
 * ProxyApplication.initGame. The callback counts started activities to notice when the app goes to
 * the background and comes back. On each of these transitions it sends a report and tells an
 * AppStateHandler. It also forwards resume and pause to Adjust and stores the task id of each
 * started activity in taskId.
 */
package com.games.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.games.sdk.base.report.ReportManager;
import com.games.sdk.base.utils.AppStateHandler;
import com.games.sdk.base.utils.AttributionListener;
import com.games.sdk.base.utils.DbHelper;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.base.utils.SdkUtils2;
import com.ijiami.ProxyApplication;
import com.twitter.sdk.android.core.Twitter;

public class SdkApplication extends MultiDexApplication {

    /**
     * Overwritten through setTaskId with the task id of every activity that starts, so it holds
     * the task of the most recently started activity.
     */
    public int taskId = 0;
    private Context context;
    private SdkApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        this.context = this;
        this.application = this;

        // 初始化Facebook sdk
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // 初始化twitter sdk
        Twitter.initialize(this);

        // 初始化VK登录sdk
        SdkUtils2.initVK(this);

        DbHelper.init(this);
        // One try wraps the whole Adjust setup. Any exception in it skips Adjust.onCreate, but the
        // lifecycle registration and game init below still run.
        try {

            Resources r = getApplicationContext().getResources();
            String app_token = r.getString(SdkUtils.getResourceId("string", "adjust_app_token"));
            int tracker = SdkUtils.getResourceId("string", "adjust_default_tracker");
            // The environment is fixed to "production" and does not depend on any resource.
            AdjustConfig adConfig = new AdjustConfig(getApplicationContext(), app_token, "production");

            // A zero id is treated as an absent tracker resource, and the default tracker is then
            // left unset. app_token is reused here to hold the tracker string.
            if(tracker != 0){
                app_token = r.getString(tracker);
                adConfig.setDefaultTracker(app_token);
            }
            // 监听adjust归因返回
            adConfig.setOnAttributionChangedListener(new AttributionListener());
            // Turns off Adjust's event buffering, so events are sent as they happen instead of in
            // batches.
            adConfig.setEventBufferingEnabled(false);

            // The five secret parts start at 0. Each is read the same way: the resource exists,
            // the value is not blank after trim, and it parses as a long. A parse failure is
            // logged and leaves that part at 0.
            long secretId = 0;
            long info1 = 0;
            long info2 = 0;
            long info3 = 0;
            long info4 = 0;

            // For example, " 12 " trims and parses to 12, while "abc" throws
            // NumberFormatException, which is caught here, so secretId stays 0.
            int secretIdId = SdkUtils.getResourceId("string", "adjust_secret_id");
            if(secretIdId != 0){
                try {
                    String secretIdStr = r.getString(secretIdId);
                    if(!TextUtils.isEmpty(secretIdStr.trim()))
                        secretId = Long.valueOf(secretIdStr.trim());
                } catch (Exception e){
                    System.out.println("--------------------------adjust secretId数据格式错误");
                    e.printStackTrace();
                }
            }

            int info1Id = SdkUtils.getResourceId("string", "adjust_info1");
            if(info1Id != 0){
                try {
                    String info1Str = r.getString(info1Id);
                    if(!TextUtils.isEmpty(info1Str.trim()))
                        info1 = Long.valueOf(info1Str.trim());
                } catch (Exception e){
                    System.out.println("--------------------------adjust secret info1数据格式错误");
                    e.printStackTrace();
                }
            }

            int info2Id = SdkUtils.getResourceId("string", "adjust_info2");
            if(info2Id != 0){
                try {
                    String info2Str = r.getString(info2Id);
                    if(!TextUtils.isEmpty(info2Str.trim()))
                        info2 = Long.valueOf(info2Str.trim());
                } catch (Exception e){
                    System.out.println("--------------------------adjust secret info2数据格式错误");
                    e.printStackTrace();
                }
            }

            int info3Id = SdkUtils.getResourceId("string", "adjust_info3");
            if(info3Id != 0){
                try {
                    String info3Str = r.getString(info3Id);
                    if(!TextUtils.isEmpty(info3Str.trim()))
                        info3 = Long.valueOf(info3Str.trim());
                } catch (Exception e){
                    System.out.println("--------------------------adjust secret info3数据格式错误");
                    e.printStackTrace();
                }
            }

            int info4Id = SdkUtils.getResourceId("string", "adjust_info4");
            if(info4Id != 0){
                try {
                    String info4Str = r.getString(info4Id);
                    if(!TextUtils.isEmpty(info4Str.trim()))
                        info4 = Long.valueOf(info4Str.trim());
                } catch (Exception e){
                    System.out.println("--------------------------adjust secret info4数据格式错误");
                    e.printStackTrace();
                }
            }

            // The secret is set only when all five parts are nonzero. One missing or malformed
            // part drops the whole secret, while Adjust still starts.
            if(secretId!=0 && info1!=0 && info2!=0 && info3!=0 && info4!=0){
                adConfig.setAppSecret(secretId, info1, info2, info3, info4);
            }

            Adjust.onCreate(adConfig);
        }catch (Exception e){
            e.printStackTrace();
        }

        registerActivityLifecycleCallbacks(new ActivityCallbacks());
        new ProxyApplication().initGame(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        DbHelper.onConfigurationChanged(newConfig);
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Keeps a count of started but not yet stopped activities, which tells foreground from
     * background for the whole app.
     */
    private static final class ActivityCallbacks implements ActivityLifecycleCallbacks {

        /**
         * -1 means no activity has started yet, so the first launch is not taken as a return from
         * the background. That first start moves the count to 0 and then to 1.
         */
        private int startedActivityCount = -1;
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityStarted(Activity activity) {
            ((SdkApplication) activity.getApplication()).setTaskId(activity.getTaskId());
            // Worked trace: launch goes -1 → 0 → 1 with no restore. Home makes onActivityStopped
            // go 1 → 0 and report enterback. Coming back, onActivityStarted sees 0, refreshes,
            // reports and restores, then counts 1.
            if (startedActivityCount == 0){
                SdkUtils2.refresh(1);
                // mdata恢复游戏
                ReportManager.reportMData("sdk_restore", null, null);
                
                new AppStateHandler().restore();
            }
            if (startedActivityCount == -1){
                startedActivityCount = 0;
            }
            startedActivityCount++;

        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Android starts the next activity before it stops the previous one, so moving between
            // two screens never lets the count reach 0. Only leaving the app does.
            startedActivityCount--;
            if (startedActivityCount == 0){

                // mdata进入后台
                ReportManager.reportMData("sdk_enterback", null, null);

                new AppStateHandler().enterBackground();
            }

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }

    /**
     * Called from ActivityCallbacks.onActivityStarted through a cast of the activity's
     * Application.
     */
    public void setTaskId(int taskId) {
        this.taskId = taskId;
    }
}
