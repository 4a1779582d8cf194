/*
 * Wraps one event for Firebase Analytics: the constructor stores the name, parameters and creation
 * time, and send copies each parameter into a Bundle by its runtime type and logs the event
 * through the FirebaseAnalytics instance for DbHelper's context.
 */
package com.games.sdk.base.entity;

import android.os.Bundle;

import com.games.sdk.SdkPlatformConstant;
import com.games.sdk.base.utils.DbHelper;
import com.games.sdk.base.utils.SdkUtils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

/**
 * 上报至Firebase数据模型
 */
public class FirebaseReportEvent extends EventInfo {
    public FirebaseReportEvent(String eventName, Map<String, Object> params){
        this.type = SdkPlatformConstant.REPORT_TYPE_FIREBASE;// firebase
        this.eventName = eventName;
        this.params = params;
        this.timestamp = System.currentTimeMillis();
    }

    @Override
    public boolean send() {
        Bundle bundle = new Bundle();
        if (params != null && !params.isEmpty()){
            for (Map.Entry<String, Object> item : params.entrySet()) {
                if(item.getKey() == null) continue;
                String key = item.getKey();
                Object value = item.getValue();
                if (key.isEmpty()) continue;
                // Null values are sent as empty strings, so a key with a null value still reaches
                // Firebase.
                if(value == null) value = "";
                // Each supported boxed type goes to the matching typed Bundle setter, keeping its
                // type; other types such as lists or maps are logged and left out.
                if (value instanceof String) bundle.putString(key, (String) value);
                else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
                else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
                else if (value instanceof Long) bundle.putLong(key, (Long) value);
                else if (value instanceof Float) bundle.putFloat(key, (Float) value);
                else if (value instanceof Double) bundle.putDouble(key, (Double) value);
                else if (value instanceof Character) bundle.putChar(key, (Character) value);
                else SdkUtils.printWarn("Sdk", "向Firebase上报" + eventName + "时，键(" + key + ")对应的值(value)不是基础数据类型，上报时将被舍弃");
            }
        }

        // Any exception from getting the instance or logging is printed and swallowed.
        try{
            FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(DbHelper.getContext());
            firebaseAnalytics.logEvent(eventName, bundle);
        } catch (Exception e){
            e.printStackTrace();
        }
        // True is returned even when logging threw, so callers never keep or retry this event.
        return true;

    }
}
