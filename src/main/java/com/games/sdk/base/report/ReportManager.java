/*
 * Routes SDK reporting to Adjust, Firebase and the server. Adjust events are sent at once and kept
 * in a shared static queue only when their tokens are not loaded yet; flushQueue resends them in
 * order once tokens exist. syncAll runs the full pass in a fixed order: delete stale scene rows,
 * resend cached server events loaded by MDataEvent.loadUnuploaded, flush the Adjust queue, then
 * run ReportUploader. stopReporting flushes the queue one last time before cancelling the shared
 * timer.
 */
package com.games.sdk.base.report;

import android.text.TextUtils;

import com.games.sdk.SdkPlatformConstant;
import com.games.sdk.base.entity.AdjustReportEvent;
import com.games.sdk.base.entity.EventInfo;
import com.games.sdk.base.entity.FirebaseReportEvent;
import com.games.sdk.base.entity.MDataEvent;
import com.games.sdk.base.entity.MDataLog;
import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.utils.AppConfig;
import com.games.sdk.base.utils.DbHelper;
import com.games.sdk.base.utils.ReportUploader;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;

/**
 * 根据Adjust配置信息上传相关事件，并上报其他数据
 */
public class ReportManager {
    private static final String TAG = "ReportManager";
    /**
     * Created once at class load; after stopReporting cancels it, a java.util.Timer refuses new
     * schedules with IllegalStateException.
     */
    public static Timer timer = new Timer();
    /**
     * LinkedList is not thread-safe, so every read and write below is done while synchronized on
     * this queue.
     */
    private static final Queue<EventInfo> eventQueue = new LinkedList<>();

    /**
     * 上报自有数据
     */
    public static void reportMData(String eventName, Map<String, Object> mData, Map<String, Object> params){
        // Only the MDataEvent constructor runs; the instance is neither kept nor sent here.
        new MDataEvent(eventName, mData, params);
    }

    /**
     * 上报adjust数据
     *
     * @param eventName 需要上报的事件的名称
     * @param revenue 需要上报的事件的价格，若传0则不上报价格，若大于0则一起上报
     * @param currency 需要上报的事件的货币类型，当且仅当revenue大于0时有效
     * @param params 需要上报的参数
     */
    public static void queueAdjustEvent(String eventName, Double revenue, String currency, Map<String, Object> params){
        // revenue is unboxed into the constructor's double, so a null value throws
        // NullPointerException before anything is sent.
        AdjustReportEvent event = new AdjustReportEvent(eventName, revenue, currency, params);
        // Only a missing token map makes send return false; events whose names have no token
        // return true and are not queued.
        if (!event.send()) { // 发送失败
            synchronized (eventQueue) {
                if(eventQueue.offer(event)) SdkUtils.log("ReportAdjustInfo", eventName + " has entered the queue！"); // 加入队列
                else SdkUtils.log("ReportAdjustInfo", eventName + " Failed to add queue！");
            }
        }
    }

    /**
     * 上报Firebase数据
     *
     * @param eventName 需要上报的事件的名称
     * @param params 需要上报的参数
     */
    public static void reportFirebaseEvent(String eventName, Map<String, Object> params){
        new FirebaseReportEvent(eventName, params).send();
    }

    public static void stopReporting(){
        //停止定时器
        flushQueue();
        if(timer != null) timer.cancel();
    }

    /**
     * 若Adjust事件配置存在 则上传队列中未上报的事件
     */
    public static void flushQueue(){
        // While tokens are not loaded the queue is left untouched and keeps every event.
        if (SdkGlobals.adjustEventTokens != null && !SdkGlobals.adjustEventTokens.isEmpty()) {
            while(true){
                synchronized (eventQueue) {
                    // peek then poll only after a successful send keeps the head in place on
                    // failure, so events leave the queue in arrival order.
                    EventInfo  event = eventQueue.peek();
                    if (event != null) {
                        // Only Adjust events are sent from this queue; an event of any other type
                        // is not sent here.
                        if (event.type == SdkPlatformConstant.REPORT_TYPE_ADJUST){ // adjust事件
                            if (event.send()){// 发送
                                eventQueue.poll();// 从队列清除
                                SdkUtils.log(TAG,"事件名称（" + event.eventName + "）上报成功，已从队列移除");
                            } else {
                                SdkUtils.log(TAG,"事件名称（" + event.eventName + "）上报失败，保持在队列中");
                            }
                        }
                    } else{
                        SdkUtils.log(TAG, "ReportInfo queue is null;");
                        break;
                    }

                    if (eventQueue.peek() == null) break;
                }
            }
        }
    }

    /**
     * 上报MData事件至服务端
     * @param mData
     */
    private static void sendMData(MDataEvent mData){
        // With no MData app id the event is only logged and not sent here.
        if (!TextUtils.isEmpty(AppConfig.getInstance().mDataAppId)) {
            SdkUtils.log(TAG, "MData queue eventName " + mData.eventName);
            AccountService.getInstance().reportMdata(mData);
        }
        else SdkUtils.log(TAG, "MData app id is null.");
    }


    /**
     * 上报函数记录
     * @param dataLog
     */
    private static void sendFunctionEvent(MDataLog dataLog){
        SdkUtils.log(TAG, "函数名称： " + dataLog.eventName);
        AccountService.getInstance().reportLogForSandbox(dataLog);
    }


    /**
     * 上报MData未上传的事件
     */
    private static void sendCachedEvents(){

        // Each cached event is sent by its type field: MData events to reportMdata, SDK records to
        // reportLogForSandbox; other types are skipped, and the casts rely on the type matching
        // the class.
        List<EventInfo> cachedEvent = MDataEvent.loadUnuploaded();
        if (cachedEvent != null && cachedEvent.size() > 0) {
            for (EventInfo e : cachedEvent) {
                // sdk自有数据上报
                if (e.type == SdkPlatformConstant.REPORT_TYPE_MDATA) {
                    sendMData((MDataEvent) e);
                } if (e.type == SdkPlatformConstant.REPORT_TYPE_SDK) {
                    sendFunctionEvent((MDataLog) e);
                }
            }
        }
    }

    /**
     * 同步所有上报信息  包括：清除测试场景  上报自有数据   上报adjust数据
     */
    public static void syncAll() {
        // Scene cleanup runs first, and the Adjust queue is flushed before ReportUploader runs.
        clearStaleScenes();
        sendCachedEvents();
        flushQueue();
        new ReportUploader().upload();
    }

    /**
     * 清除测试场景 保留创建一天内的测试信息
     */
    private static void clearStaleScenes() {

        try {
            // 清除 reportflag=1 的记录
            DbHelper.getDatabase().delete("scenes", "reportflag=1", null);
            // 清除创建超过一天且 startflag = 1 的记录
            long oneDay = 24 * 3600 * 1000;
            // oneDay is 86,400,000 ms, within int range; at now = 1,000,000,000,000 the cut-off is
            // 999,913,600,000.
            long time = System.currentTimeMillis() - oneDay;
            // Rows with startflag = 1 and createtime before the cut-off are removed; newer ones
            // are kept.
            DbHelper.getDatabase().delete("scenes", "createtime<" + time + " and startflag = 1", null);
        } catch (Exception ex) {
            // Errors are printed and swallowed, so syncAll still goes on to the later steps.
            ex.printStackTrace();
        }

    }

}
