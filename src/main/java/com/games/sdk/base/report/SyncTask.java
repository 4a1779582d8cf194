/*
 * Timer task that initializes the SDK if needed, runs ReportManager.syncAll, then calls
 * SdkUtils2.refresh(0).
 */
package com.games.sdk.base.report;

import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.base.utils.SdkUtils2;

import java.util.TimerTask;

/**
 * 定时任务：同步所有上报数据
 */
public class SyncTask extends TimerTask {


    final String TAG = SyncTask.class.getSimpleName();

    @Override
    public void run() {

        try
        {
            // 尚未初始化时先初始化
            if ( !SdkUtils.isInitialized() )
            {
                SdkUtils.initialize();
            }
        }
        catch (Exception e)
        {
            // A failed initialization is only printed; the sync below still runs.
            e.printStackTrace();
        }

        // 同步所有未上传的数据
        ReportManager.syncAll();
        SdkUtils2.refresh(0);
    }
}
