/*
 * Builds one Adjust event from a name, revenue, currency and parameter map, and sends it by
 * looking up the name's token in SdkGlobals.adjustEventTokens. The constructor only stores values
 * and the creation time; the lookup, parameter conversion and tracking all happen in send. Its
 * boolean tells a caller whether to keep the event: false means the token map is not loaded yet,
 * true means the event was tracked or dropped.
 */
package com.games.sdk.base.entity;

import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.games.sdk.SdkPlatformConstant;
import com.games.sdk.base.utils.SdkGlobals;
import com.games.sdk.base.utils.SdkUtils;
import com.games.sdk.base.utils.SdkUtils2;

import java.util.HashMap;
import java.util.Map;

/**
 * 上报至adjust数据模型
 */
public class AdjustReportEvent extends EventInfo {
    private double revenue; //当前产生的收益，仅用于adjust上报
    public String currency;  //货币类型
    /**
     * Public and mutable, so a change affects only events constructed afterwards.
     */
    public static String defaultEventName = "revenue"; // 事件名称为空且产生了收益时的默认事件名

    /**
     * 创建adjust事件，收益大于0且事件名称为空时使用默认事件名
     */
    public AdjustReportEvent(String eventName, double revenue, String currency, Map<String, Object> params){
        this.type = SdkPlatformConstant.REPORT_TYPE_ADJUST;// adjust事件
        // With revenue above zero and no name, the default name is used: ("", 4.99, "USD") becomes
        // "revenue", while ("", 0, "USD") keeps the empty name.
        if (revenue > 0 && TextUtils.isEmpty(eventName)) {
            this.eventName = defaultEventName;
        } else {
            this.eventName = eventName;
        }
        this.params = params;
        this.revenue = revenue;
        this.currency = currency;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * 通过事件名称在关联表中查找配置项来获取adjust的token值
     */
    @Override
    public boolean send() {

        String assocCode = "";

        // This is the only path that returns false, the signal a caller uses to keep the event and
        // retry later.
        if(SdkGlobals.adjustEventTokens == null || SdkGlobals.adjustEventTokens.isEmpty()){
            SdkUtils.printWarn("ReportAdjustInfo", "尚未获取到事件信息，稍后继续处理");
            return false;
        }

        if (SdkGlobals.adjustEventTokens.containsKey(eventName)) {
            assocCode = SdkGlobals.adjustEventTokens.get(eventName);
            // A name absent from the map and a name mapped to null both end up with an empty
            // token.
            if (assocCode == null) assocCode = "";
        }

        if (TextUtils.isEmpty(assocCode)) {
            SdkUtils.printWarn("ReportAdjustInfo", eventName + "未找到相关配置信息");
            String message = "事件名称" + eventName + "未正确配置，请联系运营";
            Map<String, Object> logParams = new HashMap<>();
            logParams.put("eventname", eventName);
            logParams.put("eventvalue", assocCode);
            if(TextUtils.isEmpty(assocCode))
                SdkUtils2.writeEventLog(Log.WARN, true, "eventreport", logParams, message);
            else
                SdkUtils2.writeEventLog(Log.INFO, true, "eventreport", logParams, message);
            // Returning true drops the event for good, so a queue holding it will not resend it.
            return true; // adjust未正确配置，删除
        } else {
            AdjustEvent adjustEvent = new AdjustEvent(assocCode);
            if (revenue > 0){
                // Currency is read only here, so it is ignored when revenue is zero or negative.
                adjustEvent.setRevenue(revenue, currency);
            }

            // 上报其他参数
            if (params != null){
                for (Map.Entry<String, Object> item : params.entrySet()) {
                    // Null or empty keys are skipped and null values are sent as empty strings;
                    // accepted values go out as text, e.g. Integer 3 becomes "3" and Boolean true
                    // becomes "true", while any other type is logged and dropped.
                    if(item.getKey() == null) continue;
                    String key = item.getKey();
                    Object value = item.getValue();
                    if (key.isEmpty()) continue;
                    if(value == null) value = "";
                    if (value instanceof String || value instanceof Boolean
                            || value instanceof Integer || value instanceof Long
                            || value instanceof Float || value instanceof Double
                            || value instanceof Character)
                        adjustEvent.addCallbackParameter(key, String.valueOf(value));
                    else SdkUtils.printWarn("Sdk", "向Adjust上报" + eventName + "时，键(" + key + ")对应的值(value)不是基础数据类型，上报时将被舍弃");

                }

            }
            Adjust.trackEvent(adjustEvent);
            String message = "事件名称" + eventName + ":已上报至Adjust";
            Map<String, Object> logParams = new HashMap<>();
            logParams.put("eventname", eventName);
            logParams.put("eventvalue", assocCode);
            if(TextUtils.isEmpty(assocCode))
                SdkUtils2.writeEventLog(Log.WARN, true, "eventreport", logParams, message);
            else
                SdkUtils2.writeEventLog(Log.INFO, true, "eventreport", logParams, message);

            return true;
        }
    }
}
