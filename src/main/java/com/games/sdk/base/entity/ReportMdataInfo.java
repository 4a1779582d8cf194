/*
 * Builds analytics event records as hand-assembled JSON strings and stores them. Each constructor
 * sets the event fields, serializes them through one of two builders, and writes the result to a
 * multi-process MMKV store. The static methods work on the SQLite events table, where ext2 acts as
 * a lock flag. getMDataInfo reads up to 20 unlocked rows in time order, rebuilding type 2 rows as
 * this class and type 3 rows as the log subclass. updateMdataInfo and updateMdataForReportTimer
 * clear the flag, and deleteMDataInfoByEventID removes a row by id.
 */
package com.games.sdk.base.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.games.sdk.core.util.UuidHelper;
import com.games.sdk.core.util.SdkConfig;
import com.games.sdk.core.util.SdkSession;
import com.games.sdk.core.util.DatabaseManager;
import com.games.sdk.core.util.SdkUtil;
import com.games.sdk.core.util.SdkConstants;
import com.tencent.mmkv.MMKV;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mdata数据处理类
 *
 */
public class ReportMdataInfo extends ReportInfo{
	/**
	 * Serialized JSON event body; it is set by a builder on creation or copied from the
	 * eventcontent column when read back.
	 */
	public String content;
	/**
	 * Extra keys merged into the status object after its default keys, so an entry with the same
	 * name, such as "!roleid", replaces the default value.
	 */
	private Map<String,Object> statusMap; //status字段相关键值
	/**
	 * Set to "1" at creation; rows whose ext2 is "1" are excluded by getMDataInfo until an update
	 * sets it to "0".
	 */
	public String ext2; //锁标示
	/**
	 * Error message written by updateMdataInfo; it is filled from the ext1 column on read.
	 */
	public String ext1;

	/**
	 * Row id in the events table, filled when the row is read back by getMDataInfo; saveMdataInfo
	 * stores the insert id here, cast to int.
	 */
	public int eventId;
	/**
	 * Key prefix for entries written by saveMdata.
	 */
	public static String PREFIX = "mdata_event_";

	// 表名
	static final String TABLENAME = "mdata_events";

	// ID，及SQL查询出的表中字段列名
	static final String COLUMNS_EVENT_ID = "eventid";
	static final String COLUMNS_EVENT_TYPE = "eventtype";
	static final String COLUMNS_EVENT_NAME = "eventname";
	static final String COLUMNS_EVENT_CONTENT = "eventcontent";
	static final String COLUMNS_EVENT_TIME = "createtime";
	static final String COLUMNS_EXT1 = "ext1";
	static final String COLUMNS_EXT2 = "ext2";
	private static final String[] COLUMNS = {COLUMNS_EVENT_ID, COLUMNS_EVENT_TYPE, COLUMNS_EVENT_NAME, COLUMNS_EVENT_CONTENT, COLUMNS_EVENT_TIME, COLUMNS_EXT1, COLUMNS_EXT2};

	/**
	 * No-arg constructor for rebuilding records from database rows; it neither builds content nor
	 * saves anything.
	 */
	public ReportMdataInfo(){
		
	}
	/**
	 * Type 2 event stamped with the current time; createTime is set before the builder runs
	 * because __time_shift is derived from it, and content must be built before saveMdata stores
	 * it.
	 */
	public ReportMdataInfo(String event_name, Map<String,Object> param,Map<String,Object> statusMap){
		this.type = 2;
		this.eventName = event_name;
		this.createTime = System.currentTimeMillis();
		this.params = param;
		this.statusMap = statusMap;
		this.ext2 = "1";
		content = getMDataJsonInfoForSdk();
		saveMdata();
		SdkUtil.logInfo("Mdata",this.eventName + "插入完成 内容 = " + content);
	}

	/**
	 * End-of-play event built from a game-supplied JSON object; it returns early, leaving every
	 * field at its default, when the name is empty, the object is null, or online_time is missing
	 * or not positive, so online_time 0 saves nothing.
	 */
	public ReportMdataInfo(String eventName, JSONObject jsonObject){
		if(TextUtils.isEmpty(eventName) || jsonObject == null || !jsonObject.has("online_time"))
			return;
		long online_time = jsonObject.optLong("online_time");
		if(online_time <= 0)
			return;

		this.type = 2;
		this.eventName = eventName;
		content = getMDataJsonInfoForEvent_EndPlay(jsonObject);
		this.ext2 = "1";
		// createTime is assigned last_time inside the builder, so a missing or zero last_time
		// skips the save.
		if(this.createTime > 0 && !TextUtils.isEmpty(content)) {
			saveMdata();
			SdkUtil.logInfo("Mdata", this.eventName + "插入完成 内容 = " + content);
		}

	}

	/**
	 * Builds the endplay JSON by string concatenation; the uuid comes from account_id rather than
	 * the session, and the event is always "endplay" whatever name was passed.
	 */
	private String getMDataJsonInfoForEvent_EndPlay(JSONObject jsonObject){
		String server_id = jsonObject.optString("server");//服务器id
		String account_id = jsonObject.optString("account_id");//用户ID
		String role_id = jsonObject.optString("role_id");//角色id

		String role_name = jsonObject.optString("role_name");//角色名
		String vip_level = jsonObject.optString("vip_level");//VIP等级
		String level = jsonObject.optString("level");//等级

		long create_time = jsonObject.optLong("create_time");//角色创建时间戳
		long last_time = jsonObject.optLong("last_time");//游戏最后时间戳
		long online_time = jsonObject.optLong("online_time");//游戏在线时长
		// Side effect the constructor relies on: the saved event time is the game's last play
		// timestamp, not the current time.
		createTime = last_time;

		StringBuilder sb = new StringBuilder();
		String str;
		AdjustAttribution attribution;
		sb.append("{");
		{
			sb.append("\"appid\":\"").append(SdkConfig.getInstance().appId).append("\"");
			sb.append(",\"uuid\":\"").append(account_id).append("\"");
			sb.append(",\"udid\":\"").append(SdkUtil.getUdid()).append("\"");
			sb.append(",\"event\":\"").append("endplay").append("\"");
			sb.append(",\"server_id\":\"").append(server_id).append("\"");

			// Seconds between last_time and now, negative for a past time; e.g. last_time 90,500
			// ms before now gives -90500/1000 = -90, since integer division truncates toward zero.
			long shift = (last_time - System.currentTimeMillis()) / 1000;
			sb.append(",\"__time_shift\":\"").append(shift).append("\"");//当前时间与上传时间差值
			{
				/*adjust 渠道*/
				attribution = Adjust.getAttribution();
				// Without attribution, all four channel keys are still written as empty strings,
				// so the payload always has the same keys.
				if(attribution != null){
					sb.append(",\"channel\":\"").append(TextUtils.isEmpty(attribution.network) ? "" : attribution.network).append("\"");
					sb.append(",\"subchannel\":\"").append(TextUtils.isEmpty(attribution.campaign) ? "" : attribution.campaign).append("\"");
					sb.append(",\"subchannel_\":\"").append(TextUtils.isEmpty(attribution.adgroup) ? "" : attribution.adgroup).append("\"");
					sb.append(",\"subchannel__\":\"").append(TextUtils.isEmpty(attribution.creative) ? "" : attribution.creative).append("\"");
				}else{
					sb.append(",\"channel\":\"\"");
					sb.append(",\"subchannel\":\"\"");
					sb.append(",\"subchannel_\":\"\"");
					sb.append(",\"subchannel__\":\"\"");
				}
			}

			// Language plus "_" and country, e.g. "en" and "US" give "en_US"; an empty country
			// gives just "en".
			sb.append(",\"locale\":\"")
					.append(TextUtils.isEmpty(Locale.getDefault().getLanguage()) ? "" : Locale.getDefault().getLanguage())
					.append(TextUtils.isEmpty(Locale.getDefault().getCountry()) ? "" : "_" + Locale.getDefault().getCountry())
					.append("\"");//region_language
			sb.append(",\"version\":\"").append(SdkConfig.getInstance().version).append("\"");
			sb.append(",\"os\":\"android\"");
			sb.append(",\"browser\":\"\"");
			sb.append(",\"screen\":\"").append(SdkConfig.getInstance().screenWidth).append("_").append(SdkConfig.getInstance().screenHeight).append("\"");
			sb.append(",\"area\":").append("\"").append(SdkConfig.getInstance().area).append("\"");
			sb.append(",\"lang\":").append("\"").append(SdkConfig.getInstance().language).append("\"");
			sb.append(",\"package\":").append("\"").append(SdkConfig.getInstance().packageName).append("\"");
			sb.append(",\"manufacturer\":\"").append(SdkConfig.getInstance().manufacturer).append("\"");
		}
		{
			StringBuilder params = new StringBuilder();
			params.append("{");
			// These numbers are appended unquoted: an empty level becomes 0, otherwise the raw
			// string is used, e.g. "12" yields "level":12.
			params.append("\"vip_level\":").append(TextUtils.isEmpty(vip_level) ? 0 : vip_level);//游戏VIP等级
			params.append(",\"level\":").append(TextUtils.isEmpty(level) ? 0 : level);//游戏等级
			params.append(",\"online_time\":").append(online_time);//游戏在线时长
			params.append("}");
			String s = params.toString();
			sb.append(",\"params\":").append(s);
		}
		{
			StringBuilder status = new StringBuilder();
			status.append("{");
			{
				status.append("\"sdk_version\":\"").append("6.0.0").append("\"");
				status.append(",\"game_version\":\"").append(SdkConfig.getInstance().gameVersion).append("\"");
				str = SdkConfig.getInstance().phoneBrand +",";
				try {
					// The model is URL-encoded, so a space becomes "+"; e.g. brand "X" and model
					// "A B" give "X,A+B". The catch branch falls back to the raw model.
					str +=  URLEncoder.encode(SdkConfig.getInstance().phoneModel, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					str += SdkConfig.getInstance().phoneModel;
				}
				status.append(",\"phonebrand\":\"").append(str).append("\"");

				status.append(",\"!roleid\":\"").append(role_id).append("\"");
				// JSONObject.quote adds the surrounding quotes and escapes the name, so no literal
				// quote characters are appended here.
				status.append(",\"!rolename\":").append(JSONObject.quote(role_name));
			}
			status.append("}");
			str = status.toString();
			sb.append(",\"status\":").append(str);
		}

		{
			StringBuilder user_info = new StringBuilder();
			user_info.append("{");
			{
				// reg_channel3 and reg_channel4 repeat the adgroup and creative values already
				// sent as subchannel_ and subchannel__.
				if(attribution != null) {
					user_info.append("\"reg_channel3\":\"");
					{
						String subchannel_ = TextUtils.isEmpty(attribution.adgroup) ? "" : attribution.adgroup;
						user_info.append(subchannel_);
					}
					user_info.append("\"");
					user_info.append(",\"reg_channel4\":\"");
					{
						String subchannel__ = TextUtils.isEmpty(attribution.creative) ? "" : attribution.creative;
						user_info.append(subchannel__);
					}
					user_info.append("\"");
				}else{
					user_info.append("\"reg_channel3\":\"\"");
					user_info.append(",\"reg_channel4\":\"\"");
				}
			}
			user_info.append("}");
			str = user_info.toString();
			sb.append(",\"user_info\":").append(str);
		}

		// The session map is copied into a ConcurrentHashMap before iterating, so the loop walks a
		// snapshot; a failing put is logged and that entry is skipped.
		if(!SdkSession.sessionProperties.isEmpty()){
			// 将会话属性转成JSON格式的字符串
			ConcurrentHashMap<String, Object> session_properties = new ConcurrentHashMap<>(SdkSession.sessionProperties);
			JSONObject jsonObj = new JSONObject();
			for (Map.Entry<String, Object> entry : session_properties.entrySet()) {
				try {
					jsonObj.put(entry.getKey(), entry.getValue());
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
			sb.append(",\"session_properties\":").append(jsonObj.toString());
		}
			else
			sb.append(",\"session_properties\":{}");

		sb.append("}");

		return sb.toString();
	}

	/**
	 * Builds the JSON for SDK events from the session, config and params; eventName and createTime
	 * must already be set, because they choose the uuid and compute __time_shift.
	 */
	private String getMDataJsonInfoForSdk(){
		StringBuilder sb = new StringBuilder();
		AdjustAttribution attribution;
		sb.append("{");
		{
			sb.append("\"appid\":\"").append(SdkConfig.getInstance().appId).append("\"");
			// The uuid source depends on the event: init and ping events use an id generated from
			// the udid, channel login and setuserinfo use the user uid, and the roleid events use
			// the role id.
			if("sdk_channel_init".equals(eventName)){
				sb.append(",\"uuid\":\"").append(UuidHelper.generate(SdkUtil.getUdid())).append("\"");
			}else if("sdk_channel_login".equals(eventName)){
				sb.append(",\"uuid\":\"").append(SdkSession.userInfo.uid).append("\"");
			}else if("sdk_channel_setuserinfo".equals(eventName)){
				sb.append(",\"uuid\":\"").append(SdkSession.userInfo.uid).append("\"");
			}else if("sdk_channel_setuserinfo_roleid".equals(eventName)){
				sb.append(",\"uuid\":\"").append(SdkSession.userInfo.roleID).append("\"");
			}else if("sdk_init".equals(eventName)
					|| "sdk_ping".equals(eventName)
					){
				sb.append(",\"uuid\":\"").append(UuidHelper.generate(SdkUtil.getUdid())).append("\"");
			}else if("sdk_setuserinfo_roleid".equals(eventName)){
				sb.append(",\"uuid\":\"").append(SdkSession.userInfo.roleID).append("\"");
			}else{
				// Any other event uses the user uid when userInfo exists and uid is non-empty, and
				// otherwise the generated id.
				sb.append(",\"uuid\":\"").append(SdkSession.userInfo != null && !TextUtils.isEmpty(SdkSession.userInfo.uid) ? SdkSession.userInfo.uid : UuidHelper.generate(SdkUtil.getUdid())).append("\"");
			}
			sb.append(",\"udid\":\"").append(SdkUtil.getUdid()).append("\"");
			sb.append(",\"uaid\":\"").append(SdkSession.userInfo != null ? SdkSession.userInfo.uuid : "").append("\"");
			// The four sdk_channel_* events are all reported under the single event name
			// "sdk_channel".
			if("sdk_channel_init".equals(eventName)
					|| "sdk_channel_login".equals(eventName)
					|| "sdk_channel_setuserinfo".equals(eventName)
					|| "sdk_channel_setuserinfo_roleid".equals(eventName)
					){
				sb.append(",\"event\":\"").append("sdk_channel").append("\"");
			}else{
				sb.append(",\"event\":\"").append(eventName).append("\"");
			}
			sb.append(",\"server_id\":\"").append(SdkSession.userInfo != null && !TextUtils.isEmpty(SdkSession.userInfo.serverID) ? SdkSession.userInfo.serverID : "").append("\"");
			
			// createTime was set just before, so this is normally 0; e.g. 400 ms elapsed gives
			// -400/1000 = 0.
			long shift = (createTime - System.currentTimeMillis()) / 1000;
			sb.append(",\"__time_shift\":\"").append(shift).append("\"");//当前时间与上传时间差值
			{
				/*adjust 渠道*/
				attribution = Adjust.getAttribution();
				if(attribution != null){
					sb.append(",\"channel\":\"").append(TextUtils.isEmpty(attribution.network) ? "" : attribution.network).append("\"");
					sb.append(",\"subchannel\":\"").append(TextUtils.isEmpty(attribution.campaign) ? "" : attribution.campaign).append("\"");
					sb.append(",\"subchannel_\":\"").append(TextUtils.isEmpty(attribution.adgroup) ? "" : attribution.adgroup).append("\"");
					sb.append(",\"subchannel__\":\"").append(TextUtils.isEmpty(attribution.creative) ? "" : attribution.creative).append("\"");
				}else{
					sb.append(",\"channel\":\"\"");
					sb.append(",\"subchannel\":\"\"");
					sb.append(",\"subchannel_\":\"\"");
					sb.append(",\"subchannel__\":\"\"");
				}
			}
			
			sb.append(",\"locale\":\"")
			.append(TextUtils.isEmpty(Locale.getDefault().getLanguage()) ? "" : Locale.getDefault().getLanguage())
			.append(TextUtils.isEmpty(Locale.getDefault().getCountry()) ? "" : "_" + Locale.getDefault().getCountry())
			.append("\"");//region_language
			sb.append(",\"version\":\"").append(SdkConfig.getInstance().version).append("\"");
			sb.append(",\"os\":\"android\"");
			sb.append(",\"browser\":\"\"");
			sb.append(",\"screen\":\"").append(SdkConfig.getInstance().screenWidth).append("_").append(SdkConfig.getInstance().screenHeight).append("\"");
			sb.append(",\"area\":").append("\"").append(SdkConfig.getInstance().area).append("\"");
			sb.append(",\"lang\":").append("\"").append(SdkConfig.getInstance().language).append("\"");
			sb.append(",\"package\":").append("\"").append(SdkConfig.getInstance().packageName).append("\"");
			sb.append(",\"manufacturer\":\"").append(SdkConfig.getInstance().manufacturer).append("\"");
		}
		// Only String, Boolean, Character and boxed int, long, float and double values are kept;
		// null or empty keys are skipped, null values become "", and anything else, e.g. a List,
		// is dropped with a debug log.
		if(params != null){
			JSONObject jsonObj = new JSONObject();
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if(entry.getKey() == null)
					continue;
				String entryKey = entry.getKey();
				Object entryValue = entry.getValue();
				if(entryKey.isEmpty()){
					continue;
				}
				try {
					if(null == entryValue){
						entryValue = "";
					}
					if((entryValue instanceof String) || (entryValue instanceof Boolean) ||
							(entryValue instanceof Integer) || (entryValue instanceof Long) ||
							(entryValue instanceof Float) || (entryValue instanceof Double) ||
							(entryValue instanceof Character)){
						jsonObj.put(entryKey,entryValue);
					}else{
						SdkUtil.logDebug("Sdk","向MData上报" + eventName + "时，键(" + entryKey + ")对应的值(value)不是基础数据类型，上报时将被舍弃");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			sb.append(",\"params\":").append(jsonObj.toString());
		}else
			sb.append(",\"params\":{}");
		if(!SdkSession.sessionProperties.isEmpty()){
			// 将会话属性转成JSON格式的字符串
			ConcurrentHashMap<String, Object> session_properties = new ConcurrentHashMap<>(SdkSession.sessionProperties);
			JSONObject jsonObj = new JSONObject();
			for (Map.Entry<String, Object> entry : session_properties.entrySet()) {
				try {
					jsonObj.put(entry.getKey(), entry.getValue());
				} catch (JSONException e) {

					e.printStackTrace();
				}
			}
			sb.append(",\"session_properties\":").append(jsonObj.toString());
		}
		else
			sb.append(",\"session_properties\":{}");
		{
			// Built with JSONObject, so values are escaped; a JSONException stops the remaining
			// puts, but whatever was added so far is still written.
			JSONObject status = new JSONObject();
			try {
		        status.put("sdk_version", "6.0.0");
				status.put("game_version", SdkConfig.getInstance().gameVersion);
				String str = SdkConfig.getInstance().phoneBrand +",";
				try {
					str +=  URLEncoder.encode(SdkConfig.getInstance().phoneModel, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					str += SdkConfig.getInstance().phoneModel;
				}
				status.put("phonebrand", str);
				status.put("!roleid", "" + (SdkSession.userInfo != null ? SdkSession.userInfo.roleID : ""));
				status.put("!rolename", "" + (SdkSession.userInfo != null ? SdkSession.userInfo.gameNickname : ""));
				// Caller entries are put after the defaults, so they override matching keys.
				if(statusMap != null){
					for (Map.Entry<String, Object> entry : statusMap.entrySet()) {
						status.put(entry.getKey(), entry.getValue());
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			sb.append(",\"status\":").append(status.toString());
		}
		{
			StringBuilder user_info = new StringBuilder();
			user_info.append("{");
			{
			if(attribution != null) {
				user_info.append("\"reg_channel3\":\"");
				{
					String subchannel_ = TextUtils.isEmpty(attribution.adgroup) ? "" : attribution.adgroup;
					user_info.append(subchannel_);
				}
				user_info.append("\"");
				user_info.append(",\"reg_channel4\":\"");
				{
					String subchannel__ = TextUtils.isEmpty(attribution.creative) ? "" : attribution.creative;
					user_info.append(subchannel__);
				}
				user_info.append("\"");
			}else{
				user_info.append("\"reg_channel3\":\"\"");
				user_info.append(",\"reg_channel4\":\"\"");
			}
			}
			user_info.append("}");
			sb.append(",\"user_info\":").append(user_info.toString());
		}
		sb.append("}");
		return sb.toString();
	}
	
	/**
	 * Inserts the event into the SQLite table with ext2 set to "1" and keeps the row id; failures
	 * are printed and leave eventId at its previous value.
	 */
	private void saveMdataInfo(){
		try {
			ContentValues values = new ContentValues();
			values.put(COLUMNS_EVENT_NAME, this.eventName);//事件名
			values.put(COLUMNS_EVENT_TYPE, 2);//类型
			values.put(COLUMNS_EVENT_CONTENT, this.content);//内容
			values.put(COLUMNS_EVENT_TIME, this.createTime);//事件时间
			values.put(COLUMNS_EXT2, "1");//锁标示
			long id = DatabaseManager.getInstance().insert(TABLENAME, values);
			eventId = (int) id;
			SdkUtil.logInfo("Mdata",eventName + "插入完成 id = " + id);
			values.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys are numbered by the store's current size plus one; e.g. with 4 existing keys the entry
	 * is stored as "mdata_event_5_" followed by createTime.
	 */
	private void saveMdata(){
		MMKV mmkv = MMKV.mmkvWithID(SdkConstants.MDATA_MMKV_ID, MMKV.MULTI_PROCESS_MODE);
		int count = 1;
		String[] allKeys = mmkv.allKeys();
		if(allKeys != null){
			count += allKeys.length;
		}
		mmkv.encode(PREFIX + count + "_" + createTime, content);
	}
	//20条20条的取出
	public static List<ReportInfo> getMDataInfo(){
		List<ReportInfo> MDataList = new ArrayList<ReportInfo>();
		Cursor cur = null;
		try {
			cur = DatabaseManager.getInstance().query(TABLENAME,
					null, 
					COLUMNS_EXT2+"!=?", 
					new String[]{"1"}, 
					COLUMNS_EVENT_TIME+" asc ",
					"0,20");
			// A null cursor from the database manager yields an empty list.
			if (null == cur) {
				SdkUtil.logDebug("Database", "DB is null");
				return MDataList;
			}
			String type;
			String eventName;
			String createTime;
			int eventID;
			String eventContent;
			String ext1;
			String ext2;
			cur.moveToFirst();
			int idxEventID = 0;
			int idxEventName = 0;
			int idxEventType = 0;
			int idxEventContent = 0;
			int idxCreateTime = 0;
			int idxExt1 = 0;
			int idxExt2 = 0;
			while (!cur.isAfterLast()) {
				{
					idxEventID = cur.getColumnIndex(COLUMNS_EVENT_ID);
					idxEventName = cur.getColumnIndex(COLUMNS_EVENT_NAME);
					idxEventType = cur.getColumnIndex(COLUMNS_EVENT_TYPE);
					idxEventContent = cur.getColumnIndex(COLUMNS_EVENT_CONTENT);
					idxCreateTime = cur.getColumnIndex(COLUMNS_EVENT_TIME);
					idxExt1 = cur.getColumnIndex(COLUMNS_EXT1);
					idxExt2 = cur.getColumnIndex(COLUMNS_EXT2);
					
					// Columns are read as strings and then parsed, so createtime must hold a
					// numeric value for Long.valueOf; on any exception the loop stops and the rows
					// collected so far are returned.
					type = cur.getString(idxEventType);
					eventName = cur.getString(idxEventName);
					eventID = cur.getInt(idxEventID);
					eventContent = cur.getString(idxEventContent);
					createTime = cur.getString(idxCreateTime);
					ext1 = cur.getString(idxExt1);
					ext2 = cur.getString(idxExt2);
					
					// The type decides the class: 2 rebuilds this class with ext1 and ext2, and 3
					// rebuilds ReportSdkLogInfo without them.
					if(type.equals(String.valueOf(2))){
						ReportMdataInfo reportMdataInfo = new ReportMdataInfo();
						reportMdataInfo.eventId = eventID;
						reportMdataInfo.content = eventContent;
						reportMdataInfo.eventName = eventName;
						reportMdataInfo.type = Integer.valueOf(type);
						reportMdataInfo.createTime = Long.valueOf(createTime);
						reportMdataInfo.ext1 = ext1;
						reportMdataInfo.ext2 = ext2;
						MDataList.add(reportMdataInfo);
					}else if(type.equals(String.valueOf(3))){
						ReportSdkLogInfo reportLogInfo = new ReportSdkLogInfo();
						reportLogInfo.eventName = eventName;
						reportLogInfo.content = eventContent;
						reportLogInfo.createTime = Long.valueOf(createTime);
						reportLogInfo.type = Integer.valueOf(type);
						reportLogInfo.eventId = eventID;
						MDataList.add(reportLogInfo);
					}
					
				}
				cur.moveToNext();
			}
			cur.close();
		} catch (Exception e) {
			// The cursor is closed here or in finally; the isClosed checks keep a second close
			// from running.
			if(null != cur && cur.isClosed() != true){
				cur.close();
			}
		} finally {
			if(null != cur && cur.isClosed() != true){
				cur.close();
			}
		}
		return MDataList;
	}

	/**
	 * Marks one row as failed: it stores errMsg in ext1 and sets ext2 to "0", which makes the row
	 * eligible for the next getMDataInfo batch.
	 */
	public static void updateMdataInfo( int eventId, String errMsg){
		try {
			ContentValues cv = new ContentValues();
			cv.put(ReportMdataInfo.COLUMNS_EXT1, errMsg);
			cv.put(ReportMdataInfo.COLUMNS_EXT2, "0");
			boolean result = DatabaseManager.getInstance().update(ReportMdataInfo.TABLENAME,
					cv,
					ReportMdataInfo.COLUMNS_EVENT_ID+"="+eventId
					);
			SdkUtil.logInfo("Mdata","更新"+((result == true)?"完成":"失败")+"；eventID=" + eventId);
			cv.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clears the lock on every row whose ext2 is 1 at once, returning all of them to the
	 * getMDataInfo selection.
	 */
	public static void updateMdataForReportTimer(){
		try {
			ContentValues cv = new ContentValues();
			cv.put(ReportMdataInfo.COLUMNS_EXT2, "0");
			DatabaseManager.getInstance().update(ReportMdataInfo.TABLENAME,
					cv,
					ReportMdataInfo.COLUMNS_EXT2+"=1"
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Deletes the row whose eventid equals the given id, passed as a bound argument; exceptions
	 * are printed, not thrown.
	 */
	public static void deleteMDataInfoByEventID( String eventId){
		try {
			DatabaseManager.getInstance().delete(ReportMdataInfo.TABLENAME,
					ReportMdataInfo.COLUMNS_EVENT_ID+"=?",
					new String[]{eventId}
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
