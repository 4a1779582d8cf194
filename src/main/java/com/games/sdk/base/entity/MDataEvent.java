/*
 * Builds analytics event records as JSON text, stores them in the mdata_events table and hands new
 * ones to AccountService for reporting. Each data-taking constructor fills type, name and
 * timestamp, builds the content string, inserts the row (which sets eventId) and then calls
 * reportMdata, so content must exist before the insert. The ext2 column works as a state flag:
 * rows are written with "1", markAllPending and updateExtra1ById turn it to "0", and
 * loadUnuploaded reads back at most 20 rows whose ext2 is not "1", oldest first, rebuilding
 * MDataEvent or MDataLog objects by their stored type.
 */
package com.games.sdk.base.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.games.sdk.SdkPlatformConstant;
import com.games.sdk.base.net.AccountService;
import com.games.sdk.base.utils.AppConfig;
import com.games.sdk.base.utils.CryptoUtil;
import com.games.sdk.base.utils.DbHelper;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Inherits type, eventName, timestamp and params from EventInfo; the constructors here are what
 * set them.
 */
public class MDataEvent extends EventInfo {
    /**
     * Row id returned by the insert, narrowed to int; it stays 0 when insertEvent throws.
     */
    public int eventId;
    /**
     * Complete JSON text stored in eventcontent, built once at construction or read back from the
     * table.
     */
    public String content;
    /**
     * Mirrors column ext1, which updateExtra1ById writes; here it is only set when a row is loaded
     * back.
     */
    public String extra1;
    /**
     * Mirrors ext2: "1" for a row just inserted and reported, "0" once marked pending;
     * loadUnuploaded returns only rows not equal to "1".
     */
    public String extra2;
    /**
     * Merged into the status object after its fixed keys, so an entry named like sdk_version
     * replaces that value.
     */
    private Map<String, Object> extraValues;
    /**
     * loadUnuploaded looks up column indexes by these entries, so position 1 is eventtype and
     * position 2 is eventname.
     */
    private final static String[] columns = {"eventid", "eventtype", "eventname", "eventcontent", "createtime", "ext1", "ext2"};

    /**
     * Records an end-of-play event from a JSON snapshot. It returns with nothing stored or
     * reported when the name is empty, params is null, online_time is missing or not positive,
     * last_time is not positive, or content comes out empty; online_time 0, for example, stops at
     * the second check.
     */
    public MDataEvent(String eventName, JSONObject params) {
        if (TextUtils.isEmpty(eventName) || params == null)
            return;
        if (!params.has("online_time") || params.optLong("online_time") <= 0)
            return;
        this.type = SdkPlatformConstant.REPORT_TYPE_MDATA;
        this.eventName = eventName;
        // buildContent also sets timestamp from last_time, and the check below depends on that, so
        // it must run first.
        content = buildContent(params);
        extra2 = "1";
        if (timestamp <= 0 || TextUtils.isEmpty(content))
            return;
        // 数据插入数据库
        insertEvent();
        SdkUtils.logDebug("Mdata", eventName + "插入完成 内容 = " + content);
        // Reported after insertEvent so that eventId already holds the row id.
        AccountService.getInstance().reportMdata(this);
    }

    /**
     * Records a general event from a key-value map; unlike the JSON constructor it has no guard
     * and always inserts and reports. timestamp is taken before buildContent because __time_shift
     * is computed from it.
     */
    public MDataEvent(String eventName, Map<String, Object> params, Map<String, Object> extraValues) {
        this.type = SdkPlatformConstant.REPORT_TYPE_MDATA;
        this.eventName = eventName;
        this.timestamp = System.currentTimeMillis();
        this.params = params;
        this.extraValues = extraValues;
        this.extra2 = "1";
        content = buildContent();
        // 数据插入数据库
        insertEvent();
        SdkUtils.logDebug("Mdata", this.eventName + "插入完成 内容 = " + content);
        AccountService.getInstance().reportMdata(this);
    }

    /**
     * Empty instance with no database write, filled field by field in loadUnuploaded and used as
     * the base of MDataLog.
     */
    public MDataEvent() {
    }

    /**
     * Assembles the endplay payload by concatenating strings, so only rolename goes through
     * JSONObject.quote; the other text values are placed raw between quotes.
     */
    private String buildContent(JSONObject params) {
        String areaLevel = params.optString("server");
        String accountId = params.optString("account_id");
        String roleId = params.optString("role_id");
        String roleName = params.optString("role_name");
        String roleVipLevel = params.optString("vip_level");
        String roleLevel = params.optString("level");
        long tsc = params.optLong("create_time");
        // Both tsc and timestamp end up holding last_time, so the create_time read above does not
        // reach the payload; a missing last_time gives 0.
        timestamp = tsc = params.optLong("last_time");
        long onlineTime = params.optLong("online_time");

        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"appid\":\"").append(AppConfig.getInstance().appId).append("\"");
        builder.append(",\"uuid\":\"").append(accountId).append("\"");
        builder.append(",\"udid\":\"").append(SdkUtils.getUdid()).append("\"");
        builder.append(",\"event\":\"").append("endplay").append("\"");
        builder.append(",\"server_id\":\"").append(areaLevel).append("\"");
        // Seconds between last_time and now, truncated toward zero: a last_time 90,500 ms before
        // now gives -90500 / 1000 = -90.
        builder.append(",\"__time_shift\":\"").append((tsc - System.currentTimeMillis()) / 1000).append("\"");
        // Attribution is read once and reused for user_info below; when it is null every channel
        // field is written as an empty string.
        AdjustAttribution attribution = Adjust.getAttribution();
        if (attribution != null) {
            builder.append(",\"channel\":\"").append(TextUtils.isEmpty(attribution.network) ? "" : attribution.network).append("\"");
            builder.append(",\"subchannel\":\"").append(TextUtils.isEmpty(attribution.campaign) ? "" : attribution.campaign).append("\"");
            builder.append(",\"subchannel_\":\"").append(TextUtils.isEmpty(attribution.adgroup) ? "" : attribution.adgroup).append("\"");
            builder.append(",\"subchannel__\":\"").append(TextUtils.isEmpty(attribution.creative) ? "" : attribution.creative).append("\"");
        } else {
            builder.append(",\"channel\":\"\"");
            builder.append(",\"subchannel\":\"\"");
            builder.append(",\"subchannel_\":\"\"");
            builder.append(",\"subchannel__\":\"\"");
        }
        // Language plus an optional country: en and US give en_US, while en with no country gives
        // en.
        builder.append(",\"locale\":\"").append(TextUtils.isEmpty(Locale.getDefault().getLanguage()) ? "" : Locale.getDefault().getLanguage()).append(TextUtils.isEmpty(Locale.getDefault().getCountry()) ? "" : ("_" + Locale.getDefault().getCountry())).append("\"");
        builder.append(",\"version\":\"").append(AppConfig.getInstance().versionName).append("\"");
        builder.append(",\"os\":\"android\"");
        builder.append(",\"browser\":\"\"");
        builder.append(",\"screen\":\"").append(AppConfig.getInstance().screenWidth).append("_").append(AppConfig.getInstance().screenHeight).append("\"");
        builder.append(",\"area\":").append("\"").append(AppConfig.getInstance().area).append("\"");
        builder.append(",\"lang\":").append("\"").append(AppConfig.getInstance().language).append("\"");
        builder.append(",\"package\":").append("\"").append(AppConfig.getInstance().packageName).append("\"");
        builder.append(",\"manufacturer\":\"").append(AppConfig.getInstance().manufacturer).append("\"");

        // params

        StringBuilder paramsBuilder = new StringBuilder();
        // vip_level and level are inserted unquoted, so a value "12" becomes the number 12; an
        // empty value becomes 0.
        paramsBuilder.append("{")
                .append("\"vip_level\":").append(TextUtils.isEmpty(roleVipLevel) ? 0 : roleVipLevel)
                .append(",\"level\":").append(TextUtils.isEmpty(roleLevel) ? 0 : roleLevel)
                .append(",\"online_time\":").append(onlineTime)
                .append("}");
        builder.append(",\"params\":");
        builder.append(paramsBuilder.toString());

        // status

        StringBuilder statusBuilder = new StringBuilder();
        statusBuilder.append("{")
                .append("\"sdk_version\":\"").append(SdkUtils.getSdkVersion()).append("\"")
                .append(",\"game_version\":\"").append(AppConfig.getInstance().gameVersion).append("\"");
        // Brand, a comma, then the URL-encoded model: brand X with model A 1 gives X,A+1. The
        // catch falls back to the raw model text.
        String pb = AppConfig.getInstance().phoneBrand + ",";
        try {
            pb += URLEncoder.encode(AppConfig.getInstance().phoneModel, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            pb += AppConfig.getInstance().phoneModel;
        }
        statusBuilder.append(",\"phonebrand\":\"").append(pb).append("\"")
                .append(",\"!roleid\":\"").append(roleId).append("\"")
                .append(",\"!rolename\":").append(JSONObject.quote(roleName))
                .append("}");
        builder.append(",\"status\":");
        builder.append(statusBuilder.toString());

        // user_info

        StringBuilder userInfoBuilder = new StringBuilder();
        userInfoBuilder.append("{");
        if (attribution != null) {
            userInfoBuilder.append("\"reg_channel3\":\"").append(TextUtils.isEmpty(attribution.adgroup) ? "" : attribution.adgroup).append("\"");
            userInfoBuilder.append(",\"reg_channel4\":\"").append(TextUtils.isEmpty(attribution.creative) ? "" : attribution.creative).append("\"");
        } else {
            userInfoBuilder.append("\"reg_channel3\":\"\"");
            userInfoBuilder.append(",\"reg_channel4\":\"\"");
        }
        userInfoBuilder.append("}");
        builder.append(",\"user_info\":");
        builder.append(userInfoBuilder.toString());

        // Session properties come from the shared SdkGlobals.sceneParams; each entry is put on its
        // own, so a failing entry is dropped alone. An empty map yields {}.
        if (!SdkGlobals.sceneParams.isEmpty()) {
            JSONObject sp = new JSONObject();
            for(Map.Entry<String, Object> entry : SdkGlobals.sceneParams.entrySet()) {
                try {
                    sp.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            builder.append(",\"session_properties\":");
            builder.append(sp.toString());
        } else {
            builder.append(",\"session_properties\":{}");
        }

        builder.append("}");
        return builder.toString();
    }

    /**
     * Builds the payload for the map constructor from eventName, params, extraValues and
     * timestamp, plus global user and device state from SdkGlobals and AppConfig.
     */
    private String buildContent() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        builder.append("\"appid\":\"").append(AppConfig.getInstance().appId).append("\"");
        // uuid depends on the event: init and ping events use the encrypted udid, channel login
        // and setuserinfo use the user uid, and the roleid events use the role id. Any other event
        // uses uid when present, otherwise the encrypted udid.
        if ("sdk_channel_init".equals(eventName)) {
            builder.append(",\"uuid\":\"").append(CryptoUtil.encrypt(SdkUtils.getUdid())).append("\"");
        } else if ("sdk_channel_login".equals(eventName)) {
            builder.append(",\"uuid\":\"").append(SdkGlobals.userInfo.uid).append("\"");
        } else if ("sdk_channel_setuserinfo".equals(eventName)) {
            builder.append(",\"uuid\":\"").append(SdkGlobals.userInfo.uid).append("\"");
        } else if ("sdk_channel_setuserinfo_roleid".equals(eventName)) {
            builder.append(",\"uuid\":\"").append(SdkGlobals.userInfo.roleId).append("\"");
        } else if ("sdk_init".equals(eventName) || "sdk_ping".equals(eventName)) {
            builder.append(",\"uuid\":\"").append(CryptoUtil.encrypt(SdkUtils.getUdid())).append("\"");
        } else if ("sdk_setuserinfo_roleid".equals(eventName)) {
            builder.append(",\"uuid\":\"").append(SdkGlobals.userInfo.roleId).append("\"");
        } else {
            builder.append(",\"uuid\":\"").append(SdkGlobals.userInfo != null && !TextUtils.isEmpty(SdkGlobals.userInfo.uid) ? SdkGlobals.userInfo.uid : CryptoUtil.encrypt(SdkUtils.getUdid())).append("\"");
        }
        builder.append(",\"udid\":\"").append(SdkUtils.getUdid()).append("\"");
        // uaid is empty when no user info exists.
        builder.append(",\"uaid\":\"").append(SdkGlobals.userInfo != null ? SdkGlobals.userInfo.uuid : "").append("\"");
        // All four sdk_channel_* events are reported under the single name sdk_channel; the
        // specific name stays in the eventname column.
        if ("sdk_channel_init".equals(eventName) ||
                "sdk_channel_login".equals(eventName) ||
                "sdk_channel_setuserinfo".equals(eventName) ||
                "sdk_channel_setuserinfo_roleid".equals(eventName)) {
            builder.append(",\"event\":\"").append("sdk_channel").append("\"");
        } else {
            builder.append(",\"event\":\"").append(eventName).append("\"");
        }
        builder.append(",\"server_id\":\"").append(SdkGlobals.userInfo != null && !TextUtils.isEmpty(SdkGlobals.userInfo.serverId) ? SdkGlobals.userInfo.serverId : "").append("\"");
        // timestamp was set just before this call, so the shift is usually 0, because any gap
        // under 1000 ms truncates to 0.
        builder.append(",\"__time_shift\":\"").append((timestamp - System.currentTimeMillis()) / 1000).append("\"");
        AdjustAttribution attribution = Adjust.getAttribution();
        if (attribution != null) {
            builder.append(",\"channel\":\"").append(TextUtils.isEmpty(attribution.network) ? "" : attribution.network).append("\"");
            builder.append(",\"subchannel\":\"").append(TextUtils.isEmpty(attribution.campaign) ? "" : attribution.campaign).append("\"");
            builder.append(",\"subchannel_\":\"").append(TextUtils.isEmpty(attribution.adgroup) ? "" : attribution.adgroup).append("\"");
            builder.append(",\"subchannel__\":\"").append(TextUtils.isEmpty(attribution.creative) ? "" : attribution.creative).append("\"");
        } else {
            builder.append(",\"channel\":\"\"");
            builder.append(",\"subchannel\":\"\"");
            builder.append(",\"subchannel_\":\"\"");
            builder.append(",\"subchannel__\":\"\"");
        }
        builder.append(",\"locale\":\"").append(TextUtils.isEmpty(Locale.getDefault().getLanguage()) ? "" : Locale.getDefault().getLanguage()).append(TextUtils.isEmpty(Locale.getDefault().getCountry()) ? "" : ("_" + Locale.getDefault().getCountry())).append("\"");
        builder.append(",\"version\":\"").append(AppConfig.getInstance().versionName).append("\"");
        builder.append(",\"os\":\"android\"");
        builder.append(",\"browser\":\"\"");
        builder.append(",\"screen\":\"").append(AppConfig.getInstance().screenWidth).append("_").append(AppConfig.getInstance().screenHeight).append("\"");
        builder.append(",\"area\":").append("\"").append(AppConfig.getInstance().area).append("\"");
        builder.append(",\"lang\":").append("\"").append(AppConfig.getInstance().language).append("\"");
        builder.append(",\"package\":").append("\"").append(AppConfig.getInstance().packageName).append("\"");
        builder.append(",\"manufacturer\":\"").append(AppConfig.getInstance().manufacturer).append("\"");

        // params
        if (this.params != null) {
            // Copies params into a JSONObject under these rules: null or empty keys are skipped,
            // and a null value becomes "". Only String, Boolean, Integer, Long, Float, Double and
            // Character values are kept; anything else, such as a nested map, is warned about and
            // dropped. A put that throws, such as one with a NaN Double, loses only that key.
            JSONObject params = new JSONObject();
            for(Map.Entry<String, Object> entry : this.params.entrySet()) {
                if (null == entry.getKey())
                    continue;
                
                String key = entry.getKey();
                Object value = entry.getValue();
                
                if (key.isEmpty())
                	continue;
                
                if (null == value) {
                	value = "";
                }

                try {
					if (value instanceof String ||
							value instanceof Boolean ||
							value instanceof Integer ||
							value instanceof Long ||
							value instanceof Float ||
							value instanceof Double ||
							value instanceof Character)
						params.put(key, value);
					else {
						SdkUtils.printWarn("Sdk", "向MData上报"+eventName+"时，键("+key+")对应的值(value)不是基础数据类型，上报时将被舍弃");
						continue;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
            }
            builder.append(",\"params\":");
            builder.append(params.toString());
        } else {
            builder.append(",\"params\":{}");
        }

        // Same per-entry copy of sceneParams as in the JSON builder, but here it comes before
        // status.
        if (!SdkGlobals.sceneParams.isEmpty()) {
            JSONObject sp = new JSONObject();
            for(Map.Entry<String, Object> entry : SdkGlobals.sceneParams.entrySet()) {
                try {
                    sp.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            builder.append(",\"session_properties\":");
            builder.append(sp.toString());
        } else {
            builder.append(",\"session_properties\":{}");
        }

        // status

        JSONObject status = new JSONObject();
        // Status is a JSONObject, so the library escapes its values. A JSONException stops the
        // later puts, but the partial object is still appended.
        try {
            status.put("sdk_version", SdkUtils.getSdkVersion());
            status.put("game_version", AppConfig.getInstance().gameVersion);
            String pb = AppConfig.getInstance().phoneBrand + ",";
            try {
                pb += URLEncoder.encode(AppConfig.getInstance().phoneModel, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                pb += AppConfig.getInstance().phoneModel;
            }
            status.put("phonebrand", pb);
            // The "" + prefix turns a null role id or name into the text null instead of dropping
            // the key.
            status.put("!roleid", "" + (SdkGlobals.userInfo != null ? SdkGlobals.userInfo.roleId : ""));
            status.put("!rolename", "" + (SdkGlobals.userInfo != null ? SdkGlobals.userInfo.roleName : ""));
            // Extras come last, so they override fixed keys of the same name.
            if (extraValues != null) {
                for (Map.Entry<String, Object> entry : extraValues.entrySet()) {
                    status.put(entry.getKey(), entry.getValue());
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        builder.append(",\"status\":");
        builder.append(status.toString());

        // user_info

        StringBuilder userInfoBuilder = new StringBuilder();
        // reg_channel3 and reg_channel4 repeat the adgroup and creative values used for
        // subchannel_ and subchannel__.
        userInfoBuilder.append("{");
        if (attribution != null) {
            userInfoBuilder.append("\"reg_channel3\":\"").append(TextUtils.isEmpty(attribution.adgroup) ? "" : attribution.adgroup).append("\"");
            userInfoBuilder.append(",\"reg_channel4\":\"").append(TextUtils.isEmpty(attribution.creative) ? "" : attribution.creative).append("\"");
        } else {
            userInfoBuilder.append("\"reg_channel3\":\"\"");
            userInfoBuilder.append(",\"reg_channel4\":\"\"");
        }
        userInfoBuilder.append("}");
        builder.append(",\"user_info\":");
        builder.append(userInfoBuilder.toString());

        builder.append("}");
        return builder.toString();
    }

    /**
     * Writes the event row with ext2 "1", so loadUnuploaded skips it until it is marked pending.
     * Any exception is printed and swallowed, leaving eventId at 0 while the caller still reports
     * the event.
     */
    private void insertEvent() {
        try {
            ContentValues value = new ContentValues();
            value.put("eventname", eventName);
            value.put("eventtype", SdkPlatformConstant.REPORT_TYPE_MDATA);
            value.put("eventcontent", content);
            value.put("createtime", timestamp);
            value.put("ext2", "1");
            long id = DbHelper.getInstance().insert("mdata_events", value);
            // The long row id is narrowed to int here.
            eventId = (int) id;
            SdkUtils.logDebug("Mdata", eventName + "插入完成 id = " + id);
            value.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores extra1 in ext1 and resets ext2 to "0" for one row, which makes that row eligible for
     * loadUnuploaded again. The id goes into the where clause by concatenation; as an int it holds
     * only digits and a sign.
     */
    public static void updateExtra1ById(int eventId, String extra1) {
        try {
            ContentValues value = new ContentValues();
            value.put("ext1", extra1);
            value.put("ext2", "0");
            boolean result = DbHelper.getInstance().update("mdata_events", value, "eventid=" + eventId);
            SdkUtils.logDebug("Mdata", "更新" + (result ? "完成" : "失败") + "；eventID=" + eventId);
            value.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes one row by id, passed as a bound argument; an id with no matching row deletes
     * nothing.
     */
    public static void deleteById(String eventId) {
        try {
            DbHelper.getInstance().delete("mdata_events", "eventid=?", new String[]{eventId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns every ext2 "1" row into "0", so the next loadUnuploaded returns all events inserted
     * since the last mark.
     */
    public static void markAllPending() {
        try {
            ContentValues value = new ContentValues();
            value.put("ext2", "0");
            DbHelper.getInstance().update("mdata_events", value, "ext2=1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns up to 20 rows whose ext2 is not "1", oldest createtime first ("0,20" means offset 0,
     * limit 20). Rows of type REPORT_TYPE_MDATA become MDataEvent with ext1 and ext2, and
     * REPORT_TYPE_SDK rows become MDataLog without them. Rows of other types are skipped. An empty
     * table gives an empty list.
     */
    public static List<EventInfo> loadUnuploaded() {
        Cursor data = null;
        List<EventInfo> res = new ArrayList<>();
        try {
            data = DbHelper.getInstance().query(
                    "mdata_events", null, "ext2!=?", new String[]{"1"}, "createtime asc ", "0,20");
            if (data == null) {
                SdkUtils.printWarn("Database", "DB is null");
                return res;
            }
            // On an empty cursor moveToFirst leaves it after the last row, so the loop body never
            // runs.
            data.moveToFirst();
            while (!data.isAfterLast()) {
                int idxId = data.getColumnIndex(columns[0]);
                int idxName = data.getColumnIndex(columns[2]);
                int idxType = data.getColumnIndex(columns[1]);
                int idxContent = data.getColumnIndex(columns[3]);
                int idxTime = data.getColumnIndex(columns[4]);
                int idxExtra1 = data.getColumnIndex(columns[5]);
                int idxExtra2 = data.getColumnIndex(columns[6]);
                // The type is read as text and compared with the constant's string form.
                String evtType = data.getString(idxType);
                String evtName = data.getString(idxName);
                int evtId = data.getInt(idxId);
                String evtContent = data.getString(idxContent);
                // createtime is read as text and parsed with Long.valueOf; a non-numeric value
                // throws and ends the loop, keeping the rows read so far.
                String evtTime = data.getString(idxTime);
                String evtExtra1 = data.getString(idxExtra1);
                String evtExtra2 = data.getString(idxExtra2);

                if (evtType.equals(String.valueOf(SdkPlatformConstant.REPORT_TYPE_MDATA))) {
                    MDataEvent e = new MDataEvent();
                    e.eventId = evtId;
                    e.content = evtContent;
                    e.eventName = evtName;
                    e.type = Integer.valueOf(evtType);
                    e.timestamp = Long.valueOf(evtTime);
                    e.extra1 = evtExtra1;
                    e.extra2 = evtExtra2;
                    res.add(e);
                } else if (evtType.equals(String.valueOf(SdkPlatformConstant.REPORT_TYPE_SDK))) {
                    MDataLog e = new MDataLog();
                    e.eventName = evtName;
                    e.content = evtContent;
                    e.timestamp = Long.valueOf(evtTime);
                    e.type = Integer.valueOf(evtType);
                    e.eventId = evtId;
                    res.add(e);
                }
                data.moveToNext();
            }
            data.close();
        } catch (Exception e) {
            // keep the events read so far
        } finally {
            // The close in finally covers exits by exception; the isClosed check avoids a second
            // close after the normal one above.
            if (data != null && !data.isClosed()) {
                data.close();
            }
        }
        return res;
    }
}
