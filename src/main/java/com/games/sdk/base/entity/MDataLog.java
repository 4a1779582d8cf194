/*
 * Stores a plain SDK log entry in the shared mdata_events table with type REPORT_TYPE_SDK, which
 * MDataEvent.loadUnuploaded reads back as MDataLog.
 */
package com.games.sdk.base.entity;

import android.content.ContentValues;

import com.games.sdk.SdkPlatformConstant;
import com.games.sdk.base.utils.DbHelper;
import com.games.sdk.base.utils.SdkUtils;

public class MDataLog extends MDataEvent {
    private final String TAG = MDataLog.class.getSimpleName();

    public MDataLog(String eventName, String content) {
        this.type = SdkPlatformConstant.REPORT_TYPE_SDK;
        this.eventName = eventName;
        this.timestamp = System.currentTimeMillis();
        this.content = content;
        insertLog();
        SdkUtils.logDebug(TAG, this.eventName + "插入完成 内容 = " + this.content);
    }

    public MDataLog() {}

    /**
     * Unlike insertEvent, this sets no ext2, catches no exceptions and only logs the row id,
     * leaving eventId at 0.
     */
    private void insertLog() {
        ContentValues value = new ContentValues();
        value.put("eventname", eventName);
        value.put("eventtype", SdkPlatformConstant.REPORT_TYPE_SDK);
        value.put("eventcontent", content);
        value.put("createtime", timestamp);
        long id = DbHelper.getInstance().insert("mdata_events", value);
        SdkUtils.logDebug(TAG, eventName + "插入完成 id = " + id);
    }
}
