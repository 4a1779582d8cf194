/*
 * Holds a total count and a list of recharge history entries.
 */
package com.games.sdk.base.entity;

import java.util.List;

public class PayHistory {
    public int total;  // 充值历史记录条数
    public List<PayHistoryInfoDetail> historyList;  // 充值历史记录
}
