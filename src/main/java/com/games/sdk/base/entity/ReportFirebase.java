/*
 * Type 4 report that sends an event to Firebase Analytics. The constructor stamps the creation
 * time, and report converts the parameter map into a Bundle and logs it. Null or empty keys are
 * skipped and null values become empty strings. Values not of type String, Boolean, Integer, Long,
 * Float, Double or Character are dropped with a warning.
 */
package com.games.sdk.base.entity;

import android.os.Bundle;

import com.games.sdk.core.common.DatabaseManager;
import com.games.sdk.core.common.SdkUtil;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Map;

public class ReportFirebase extends ReportInfo {

    public ReportFirebase(String eventName, Map<String, Object> params) {
        this.type = 4;
        this.eventName = eventName;
        this.params = params;
        createTime = System.currentTimeMillis();
    }

    @Override
    public boolean report() {
        Bundle bundle = new Bundle();

        if(params!=null && !params.isEmpty()){
            for (Map.Entry<String,Object> entry : params.entrySet()) {

                // The null check must come before isEmpty, which would otherwise throw on a null
                // key.
                if(entry.getKey() == null) continue;

                String key = entry.getKey();
                Object value = entry.getValue();

                if(key.isEmpty()) continue;

                // Turning null into "" sends it down the String branch instead of dropping it.
                if(value == null) value = "";

                if(value instanceof String){
                    bundle.putString(key,(String) value);
                }else if(value instanceof Boolean){
                    bundle.putBoolean(key, (Boolean) value);
                }else if(value instanceof Integer){
                    bundle.putInt(key, (Integer) value);
                }else if(value instanceof Long){
                    bundle.putLong(key, (Long) value);
                }else if(value instanceof Float){
                    bundle.putFloat(key, (Float) value);
                }else if(value instanceof Double){
                    bundle.putDouble(key, (Double) value);
                }else if(value instanceof Character){
                    bundle.putChar(key, (Character) value);
                }else{
                    SdkUtil.logWarning("Sdk","向Firebase上报"+eventName+"时，键("+key+")对应的值(value)不是基础数据类型，上报时将被舍弃");
                }
            }
        }

        // Errors from logging are caught and printed, so report returns true even when the event
        // was not sent.
        try {
            FirebaseAnalytics.getInstance(DatabaseManager.getContext()).logEvent(eventName, bundle);
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }
}
