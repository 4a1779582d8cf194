/*
 * Records an SDK log event as a type 3 row in the events table inherited from ReportMdataInfo. The
 * constructor stores the given content unchanged and inserts the row at once, and getMDataInfo can
 * later rebuild such rows as this class.
 */
package com.games.sdk.base.entity;

import android.content.ContentValues;

import com.games.sdk.core.util.DatabaseManager;
import com.games.sdk.core.util.SdkUtil;

/**
 * 日志统计
 *
 */
public class ReportSdkLogInfo extends ReportMdataInfo {
	private final String TAG = ReportSdkLogInfo.class.getSimpleName();

	public ReportSdkLogInfo() {
		super();		
	}
	public ReportSdkLogInfo(String event_name,String content){
		this.type = 3;
		this.eventName = event_name;
		this.createTime = System.currentTimeMillis();
		this.content = content;
		saveSdkLogInfo();
		SdkUtil.logInfo(TAG,this.eventName + "插入完成 内容 = " + this.content);
	}
	/**
	 * Unlike saveMdataInfo, it writes no ext1 or ext2 value and discards the insert id.
	 */
	private void saveSdkLogInfo(){
		ContentValues values = new ContentValues();
		values.put(COLUMNS_EVENT_NAME, this.eventName);//事件名
		values.put(COLUMNS_EVENT_TYPE, 3);//类型
		values.put(COLUMNS_EVENT_CONTENT, this.content);//内容
		values.put(COLUMNS_EVENT_TIME, this.createTime);//事件时间
		long id = DatabaseManager.getInstance().insert(TABLENAME, values);
		SdkUtil.logInfo(TAG, eventName + "插入完成 id = " + id);
	}
}
