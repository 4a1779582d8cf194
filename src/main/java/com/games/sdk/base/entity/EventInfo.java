package com.games.sdk.base.entity;

import java.util.Map;

/**
 * 上报事件类的基类
 */

public class EventInfo {
    public String eventName;  //事件名称
    public long   timestamp;  //时间戳
    public Map<String, Object> params; //其它参数
    /*
    1 adjust上报的信息
    2 记录自有数据的mData用户数据
    3 记录函数的测试版记录
    4 firebase上报的信息
    */
    public int type;

    /**
     * Subclasses that don't override this count as delivered right away.
     */
    public boolean send(){
        return true;
    }
}
