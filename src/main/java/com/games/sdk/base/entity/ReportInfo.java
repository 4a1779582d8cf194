/*
 * Base report record with a type code, creation time, event name and parameters; the base report
 * does nothing and returns true.
 */
package com.games.sdk.base.entity;

import java.util.Map;

public class ReportInfo {

    //type 1趣统计、2谷歌统计、3通用渠道包、4 Firebase
    public int type;
    public long createTime;
    public String eventName;
    public Map<String, Object> params;

    public boolean report(){
        return true;
    }
}
